/*
 * Handles a request to attach a logger to one account with a given log file and severity, and
 * optionally to force a sync window size for that account. It looks the account up and registers
 * an AccountLogger. It then answers with the logger id, level, file and the command that removes
 * it. ZxError failures propagate; any other failure becomes an encoded error response.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELogModule;
import com.jalretia.lib.log.writers.ZEMobileLogInfoExtractor;
import com.jalretia.mobile.utils.AccountLogger;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounterProvider;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class DoAddAccountLoggerHandler extends ZEPAPIHandler {

    private final Provisioning mProvisioning;
    private final WindowSizeCounterProvider mCounterProvider;
    private final ConfigAccessor mConfigAccessor;
    private final ZEMobileLogInfoExtractor mMobileLogInfoExtractor;

    @Inject
    public DoAddAccountLoggerHandler(
            Provisioning provisioning,
            WindowSizeCounterProvider counterProvider,
            ConfigAccessor configAccessor,
            ZEMobileLogInfoExtractor mobileLogInfoExtractor) {

        mProvisioning = provisioning;
        mCounterProvider = counterProvider;
        mConfigAccessor = configAccessor;
        mMobileLogInfoExtractor = mobileLogInfoExtractor;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse resp = new ZEPAPIResponse();

        try {

            String accountName = context.getParameter("accountName");
            String logPath = context.getParameter("logFile");
            // The level text is upper-cased before valueOf, so "debug" and "DEBUG" both match; an
            // unknown name throws IllegalArgumentException, which the generic catch encodes.
            SeverityLevel level = SeverityLevel.valueOf(context.getParameter("level").toUpperCase());
            // The default 0 means no forced window; only positive values are applied.
            int forcedWindowSize = context.getInteger("windowSize", 0);

            Account account = mProvisioning.getAccountByName(accountName);

            // Unknown accounts end the request before any logger is created; the ZxError passes
            // through the catch below unchanged.
            if (account == null) {
                throw new UnableToFindAccountError(accountName);
            }

            AccountLogger accountLogger = new AccountLogger(mConfigAccessor,
                                                            account,
                                                            logPath,
                                                            level,
                                                            mMobileLogInfoExtractor);
            // The logger is registered before the window size is forced and before the reply is
            // built.
            accountLogger.addLogger();


            if (forcedWindowSize > 0) {
                mCounterProvider.forceWindowSizeFor(accountName, forcedWindowSize);
            }
            JSONObject logInfo = new JSONObject();
            logInfo.put("id", accountLogger.getId());
            // Shown as the numeric level followed by its name in parentheses.
            logInfo.put("level",
                        accountLogger.getLevel() +
                        " (" + ZELogModule.getNameForLevel(accountLogger.getLevel()) + ")");
            if (forcedWindowSize > 0) {
                logInfo.put("window size", forcedWindowSize);
            }
            logInfo.put("log file", logPath);
            // Uses the same id that DoRemoveLoggerHandler takes as its id parameter.
            logInfo.put("remove command", "zxsuite mobile doRemoveLogger "+ accountLogger.getId());

            resp.json().put("response", logInfo);
            resp.setOk();

        } catch (ZxError ex) {
            throw ex;
        } catch (Exception ex) {
            return encodeException(resp, ex);
        }

        return resp;
    }
}
