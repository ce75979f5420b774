/*
 * Lists the log writers returned by ZELog.mobile.listLogWriter(true) as JSON objects under
 * "loggers". Each object holds the writer's id, level, name, description and a removal command.
 * For writers bound to an account, getWindowSizeFrom asks the window-size provider for that
 * account's forced window size, which is shown only when positive.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriter;
import com.jalretia.lib.log.writers.ZELogWriterAccount;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounterProvider;

public class GetLoggerListHandler extends ZEPAPIHandler
{
  private final WindowSizeCounterProvider mCounterProvider;

  @Inject
  public GetLoggerListHandler(
    WindowSizeCounterProvider counterProvider
  )
  {
    mCounterProvider = counterProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONArray loggerList = new JSONArray();
    for (ZELogWriter logWriter : ZELog.mobile.listLogWriter(true)) {
      JSONObject logger = new JSONObject();
      int forcedWindowSize = getWindowSizeFrom(logWriter);

      logger.put("id", logWriter.getId());
      logger.put("level", logWriter.getLevel());

      // A value of 0 or below means no forced size, so the "window size" key is left out; every
      // writer that is not bound to an account yields 0.
      if( forcedWindowSize > 0 )
      {
        logger.put("window size", forcedWindowSize);
      }

      logger.put("name", logWriter.getName());
      logger.put("description", logWriter.getDescription());
      // A ready-to-run command line that removes this logger by its id.
      logger.put("remove command", "zxsuite mobile doRemoveLogger " + logWriter.getId());

      loggerList.put(logger);
    }
    resp.json().put("response", new JSONObject().put("loggers", loggerList));
    return resp.setOk();
  }

  /**
   * Only account writers have a per-account window size; every other writer type yields 0.
   */
  private int getWindowSizeFrom(ZELogWriter logWriter)
  {
    if( logWriter instanceof ZELogWriterAccount )
    {
      String accountName = ((ZELogWriterAccount) logWriter).getAccountName();
      return mCounterProvider.getForceWindowSize(accountName);
    }

    return 0;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
