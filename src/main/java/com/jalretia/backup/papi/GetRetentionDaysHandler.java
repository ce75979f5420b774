/*
 * Answers with the configured data retention days as the response value; the request always
 * succeeds.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

public class GetRetentionDaysHandler extends ZEPAPIHandler
{
  private final BackupProperties mBackupProperties;

  @Inject
  public GetRetentionDaysHandler(BackupProperties backupProperties)
  {
    mBackupProperties = backupProperties;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The value comes straight from BackupProperties, and no request parameters are read.
    resp.json().put("response", Integer.valueOf(mBackupProperties.getDataRetentionDays()));
    return resp.setOk();
  }
}
