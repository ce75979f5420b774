/*
 * Accepts error reports sent by a client, either as one JSON object or as a JSON array. Each error
 * is turned into a ZxError and passed through ReportManager as a Report, tagged with the
 * environment string. If every report succeeds, the reply lists the hash code of each error. If
 * any report fails, the reply is UnableToSendErrorReportError, although the reports before it were
 * already sent.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.Error.UnableToSendErrorReportError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.Report;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Utils;

public class DoReportHandler extends ZEPAPIHandler
{
    /**
     * These are the request parameter names for a single error object and for an array of errors.
     * Both may be sent in one request.
     */
    public static final String KEY_ONE_ERROR = "ZxError";
    public static final String KEY_MANY_ERRORS = "ZxErrorArray";

    private final ReportManager mReportManager;

    @Inject
    public DoReportHandler( ReportManager reportManager)
    {
        mReportManager = reportManager;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        String environment = context.getParameter("environment", "");

        List<ZxError> errorList = new ArrayList<ZxError>();

        // The array is read first. If present, its list replaces the empty one, and a single error
        // is then appended at the end.
        if (hasManyErrors(context))
        {
            errorList = extractManyErrors(context);
        }
        if (hasOneError(context))
        {
            errorList.add(extractOneError(context));
        }

        boolean hasErrors = false;
        StringBuilder messageToRetBuf = new StringBuilder();

        messageToRetBuf.append("Report(s) sent [");

        // The loop does not stop at a failure. Every error is still reported, and hasErrors
        // remembers that at least one report failed.
        for (ZxError errorToSend : errorList)
        {
            ZELog.core.debug("Zimlet Reported an Error: " + Utils.exceptionToString(errorToSend));
            Report report = new Report();
            report.setException(errorToSend);
            report.appendEnvironment(environment);
            boolean ok = mReportManager.doReport(report);
            // Each hash code is followed by ", ". Two errors with hashes h1 and h2 give "Report(s)
            // sent [h1, h2, ]", and no errors give "Report(s) sent []".
            messageToRetBuf.append(ZEUtils.getHashcode(errorToSend));
            messageToRetBuf.append(", ");
            hasErrors |= !ok;
        }
        messageToRetBuf.append("]");

        if (!hasErrors)
        {
            resp.setMessage(messageToRetBuf.toString());
            resp.setOk();
        }
        else
        {
            return this.encodeError(new UnableToSendErrorReportError());
        }
        return resp;
    }

    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext context)
    {
        return true;
    }

    @Override
    public boolean needsModuleEnabled()
    {
        return false;
    }

    /**
     * Presence is decided by comparing the raw parameter with "{}". An absent key or a literal
     * "{}" means none, while "{ }" counts as present and is parsed.
     */
    private boolean hasOneError(ZEPAPIContext context)
    {
        String errorString = context.getParameter(KEY_ONE_ERROR, "{}");
        return !errorString.equals("{}");
    }

    /**
     * The test works like hasOneError, using "[]" as the empty marker for the array parameter.
     */
    private boolean hasManyErrors(ZEPAPIContext context)
    {
        String errorString = context.getParameter(KEY_MANY_ERRORS, "[]");
        return !errorString.equals("[]");
    }

    private ZxError extractOneError(ZEPAPIContext context) throws JSONException
    {
        JSONObject errObj = JSONObject.fromString(context.getParameter(KEY_ONE_ERROR, "{}"));
        return new ZxError(errObj);
    }

    private List<ZxError> extractManyErrors(ZEPAPIContext context) throws JSONException
    {
        JSONArray jsonErrorList = JSONArray.fromString(context.getParameter(KEY_MANY_ERRORS, "[]"));
        List<ZxError> errorList = new ArrayList<ZxError>();

        for (int i = 0; i < jsonErrorList.length(); i++)
        {
            // Every array element is cast to JSONObject. Each one must be an object and not a bare
            // string or number.
            JSONObject jsonError = (JSONObject) jsonErrorList.get(i);
            errorList.add(new ZxError(jsonError));
        }
        return errorList;
    }
}
