/*
 * Removes account loggers by numeric id, or all of them with the keyword "all_loggers". Removing
 * one also clears the forced window size of that logger's account, and removing all resets every
 * fixed window. The reply reports whether the log writers were deleted.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterAccount;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounterProvider;

public class DoRemoveLoggerHandler extends ZEPAPIHandler {

    private final WindowSizeCounterProvider mCounterProvider;

    @Inject
    public DoRemoveLoggerHandler(WindowSizeCounterProvider counterProvider) {
        mCounterProvider = counterProvider;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse resp = new ZEPAPIResponse();

        try {

            String idStr = context.getParameter("id");
            Integer id = null;

            // The keyword is matched without regard to case. Any other value must parse as an
            // integer, or NumberFormatException is encoded as an error.
            if (!idStr.equalsIgnoreCase("all_loggers")) {
                id = Integer.valueOf(idStr);
            }
            Boolean deleted;

            if (id != null) {
                // The writer must be fetched before removeLogWriter, because its name is needed to
                // clear the window override.
                ZELogWriterAccount writerAccount = (ZELogWriterAccount)ZELog.mobile.getLogWriter(id, true);
                String accountName = writerAccount.getName();
                mCounterProvider.removeWindowSizeFor(accountName);
                deleted = ZELog.mobile.removeLogWriter(id, true);
            } else {
                // Every fixed window is reset here, including ones not tied to any logger.
                deleted = ZELog.mobile.removeAllLogWriters(true);
                mCounterProvider.resetFixedWindows();
            }

            // deleted is the flag returned by the logger removal, not by the window cleanup.
            resp.json().put("response", new JSONObject().put("deleted", deleted));
            resp.setOk();


        } catch (ZxError ex) {
            return encodeError(ex);
        } catch (Exception ex) {
            return encodeException(ex);
        }


        return resp;
    }
}
