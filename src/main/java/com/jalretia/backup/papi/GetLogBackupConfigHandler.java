/*
 * Reports the log backup policy as JSON, with one entry per backed-up log file giving its
 * scheduled time, retention, compression and enabled flag, all read from the ZELogBackupConfig
 * singleton.
 */
package com.jalretia.backup.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.backup.ZELogBackupConfig;

import java.util.Set;

public class GetLogBackupConfigHandler extends ZEPAPIHandler
{
  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    ZELogBackupConfig conf = ZELogBackupConfig.getInstance();
    JSONObject mainObj = new JSONObject();
    Set<String> files = conf.getBackuppedLogFiles();
    for (String file : files) {
      JSONObject fileObj = new JSONObject();
      ZELogBackupConfig.SingleLogFileConfig fileConf = conf.getFileConfig(file);
      int hour = fileConf.getHour();
      int minute = fileConf.getMinute();
      int retention = fileConf.getRetention();
      boolean compression = fileConf.isCompressionEnabled();
      boolean enabled = fileConf.isEnabled();

      // Hour and minute are zero-padded to HH:MM; for example, 7 and 5 give 07:05.
      fileObj.put("time", (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute);
      fileObj.put("retention", retention + " days");
      fileObj.put("compression", Boolean.valueOf(compression));
      fileObj.put("enabled", Boolean.valueOf(enabled));

      mainObj.put(file, fileObj);
    }

    // An empty policy still succeeds, but it returns a message field instead of a response field.
    if (files.isEmpty()) {
      resp.json().put("message", "Empty log backup policy");
      resp.setOk();
    }
    else {
      resp.json().put("response", mainObj);
      resp.setOk();
    }
    return resp;
  }
}
