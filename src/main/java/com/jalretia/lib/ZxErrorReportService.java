/*
 * Takes error reports from authenticated clients over SOAP and forwards each one to the
 * ReportManager. start registers the service with the SoapServiceManager, which routes
 * ZxErrorReport requests in the urn:zimbraAccount namespace to the RealHandler built in the
 * constructor; stop unregisters it. The handler collects errors from the ZxErrorArray and ZxError
 * parameters and wraps each in a Report with the client's environment text. It answers ok true, or
 * ok false with an error JSON when parsing or any report fails.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.Error.UnableToSendErrorReportError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.Report;
import com.jalretia.lib.switches.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Utils;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

@Singleton
public class ZxErrorReportService implements SoapService, com.jalretia.lib.switches.Service
{
  /**
   * Request parameter carrying one error as a JSON object; a missing parameter reads as "{}",
   * meaning none.
   */
  public final static String KEY_ONE_ERROR = "ZxError";
  /**
   * Request parameter carrying a JSON array of errors; a missing parameter reads as "[]", meaning
   * none.
   */
  public final static String KEY_MANY_ERRORS = "ZxErrorArray";
  public final static QName ERROR_REPORT_REQUEST_CLIENT = new QName("ZxErrorReport", "urn:zimbraAccount");

  private final ReportManager mReportManager;
  private final SoapServiceManager mSoapServiceManager;
  private final SoapHandler mSoapHandler;

  @Inject
  public ZxErrorReportService(ReportManager reportManager, SoapServiceManager soapServiceManager) throws ZxError
  {
    this.mReportManager = reportManager;
    this.mSoapServiceManager = soapServiceManager;
    mSoapHandler = new RealHandler();
  }

  class RealHandler implements SoapHandler
  {
    /**
     * Ordinary account authentication is required, but admin rights are not.
     */
    @Override
    public boolean needsAdminAuthentication(ZimbraContext context)
    {
      return false;
    }

    @Override
    public boolean needsAuthentication(ZimbraContext context)
    {
      return true;
    }

    @Override
    public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer zimbraExceptionContainer)
    {
      try
      {
        String environment = context.getParameter("environment", "");
        List<ZxError> errorList = new ArrayList<ZxError>();
        // The array is read first and the single error is appended to the same list, so a request
        // may carry both and all of them are reported.
        if (hasManyErrors(context))
        {
          errorList = extractManyErrors(context);
        }
        if(hasOneError(context))
        {
          errorList.add(extractOneError(context));
        }
        boolean hasErrors = false;
        // Every error is attempted even after a failure, and the failure is raised only after the
        // loop.
        for (ZxError errorToSend : errorList)
        {
          ZELog.core.info("Zimlet Reported an Error: " + Utils.exceptionToString(errorToSend));
          Report report = new Report();
          report.setException(errorToSend);
          report.appendEnvironment(environment);
          boolean ok = mReportManager.doReport(report);
          hasErrors = hasErrors || (!ok);
        }
        if (hasErrors) {
          throw new UnableToSendErrorReportError();
        }
        // On success the response holds an empty JSON object and ok true.
        soapResponse.setValue("response", new JSONObject().toString());
        soapResponse.setValue("ok", "true");
      }
      catch (JSONException e)
      {
        // Malformed JSON in either parameter is answered as an unable-to-send error whose cause is
        // the parse exception.
        ZxError newErr = new UnableToSendErrorReportError();
        newErr.initCause(e);
        soapResponse.setValue("error", newErr.toJSON().toString());
        soapResponse.setValue("ok", "false");
      }
      catch (UnableToSendErrorReportError e)
      {
        // Raised above when the ReportManager rejected at least one report.
        soapResponse.setValue("error", e.toJSON().toString());
        soapResponse.setValue("ok", "false");
      }
    }
  }
  private boolean hasOneError(ZimbraContext context)
  {
    // Compares the raw text, so only a missing parameter or the exact string "{}" counts as no
    // error.
    String errorString = context.getParameter(KEY_ONE_ERROR, "{}");
    return !errorString.equals("{}");
  }

  private boolean hasManyErrors(ZimbraContext context)
  {
    String errorString = context.getParameter(KEY_MANY_ERRORS, "[]");
    return !errorString.equals("[]");
  }

  private ZxError extractOneError(ZimbraContext context) throws JSONException
  {
    JSONObject errObj = JSONObject.fromString(context.getParameter(KEY_ONE_ERROR, "{}"));
    return new ZxError(errObj);
  }

  private List<ZxError> extractManyErrors(ZimbraContext context) throws JSONException
  {
    JSONArray jsonErrorList = JSONArray.fromString(context.getParameter(KEY_MANY_ERRORS, "[]"));
    List<ZxError> errorList = new ArrayList<ZxError>();
    for(int i = 0; i < jsonErrorList.length(); i++)
    {
      // Each element is cast to a JSON object and turned into a ZxError as it is.
      JSONObject tmpObj = (JSONObject)jsonErrorList.get(i);
      errorList.add(new ZxError(tmpObj));
    }
    return errorList;
  }

  @Override
  public Map<QName, ? extends SoapHandler> getServices()
  {
    // The map has one entry, so this service answers only ZxErrorReport requests.
    return Collections.singletonMap(ERROR_REPORT_REQUEST_CLIENT, this.mSoapHandler);
  }

  @Override
  public String getServiceName()
  {
    return "SoapServlet";
  }

  @Override
  public boolean isAdminService()
  {
    return false;
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    this.mSoapServiceManager.register(this);
  }

  @Override
  public void stop()
  {
    this.mSoapServiceManager.unregister(this);
  }

}
