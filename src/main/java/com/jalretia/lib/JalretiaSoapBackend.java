/*
 * Serves the Public API as an admin SOAP endpoint. start registers this object with the SOAP
 * service manager, and getServices routes one element in the admin namespace here. For each
 * request, handleRequest loads the authenticated account and copies the requester IP into the
 * parameter map. It then builds an API context from the module, action and account role flags, and
 * runs it through PublicAPIManager. Results and failures alike are written back as one text value.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.SoapService;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

public class JalretiaSoapBackend implements SoapService, SoapHandler, Service {

  private final PublicAPIManager mPAPIManager;
  private final Provisioning     mProvisioning;
  private final SoapServiceManager mSoapServiceManager;
  private static final String    ServiceName = "AdminServlet";
  private static final String    sNameSpace = "urn:zimbraAdmin";
  private static final String    sJalretiaName = "jalretia";

  @Inject
  public JalretiaSoapBackend(PublicAPIManager papiManager, Provisioning provisioning, SoapServiceManager soapServiceManager) {
    mPAPIManager = papiManager;
    mProvisioning = provisioning;
    mSoapServiceManager = soapServiceManager;
  }

  @Override
  public Map<QName, SoapHandler> getServices() {
    Map<QName, SoapHandler> soapHandlerMap = new HashMap<>(1);
    // One handler, keyed by element "jalretia" in the admin namespace, so every request under that
    // name reaches handleRequest.
    soapHandlerMap.put(new QName(sJalretiaName, sNameSpace), this);
    return soapHandlerMap;
  }

  @Override
  public String getServiceName() {
    return ServiceName;
  }

  @Override
  public boolean isAdminService() {
    return true;
  }

  /**
   * Errors from the API call are turned into a response body rather than a SOAP fault. Only a
   * failed account lookup uses the exception container.
   */
  @Override
  public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer zimbraExceptionContainer) {
    Account account;
    try {
      // If the lookup throws, the exception goes to the container and the method returns without
      // setting any response value.
      account = mProvisioning.getAccountById(context.getAuthenticatedAccontId());
    } catch (Exception e) {
      zimbraExceptionContainer.setException(e);
      return;
    }
    Map<String, String> newMap = context.getParameterMap();
    // The IP reaches the API as an ordinary parameter, so a client-supplied requestIp is
    // overwritten by put.
    newMap.put("requestIp", context.getRequesterIp());

    // Either value is null when the request omits it and is passed on unchecked.
    String module = newMap.get("module");
    String action = newMap.get("action");
    ZEPAPIResponse resp;
    try {
      // The role flags are read inside the try, so a failure here also becomes an error response
      // instead of escaping.
      boolean isAdmin = account.isIsAdminAccount();
      boolean isDelegatedAdmin = account.isIsDelegatedAdminAccount();
      ZEPAPIContext papiContext = new ZEPAPIContext(
          "SOAP",
          module,
          action,
          newMap,
          null,
          true,
          isAdmin,
          isDelegatedAdmin,
          account,
          mProvisioning
      );
      resp = mPAPIManager.execPAPIRequest(papiContext);
    } catch (ZxError exception) {
      ZELog.core.info("Exception: " + exception.getMessage());
      resp = ZEPAPIResponse.fromError(exception);
    } catch (Exception exception) {
      ZELog.core.info("Exception: " + Utils.exceptionToString(exception));
      resp = ZEPAPIResponse.fromException(exception);
    }
    // Once the account lookup has succeeded, both success and failure end here as a single content
    // value holding the response's text form.
    soapResponse.setValue("content", resp.toString());
  }

  /**
   * Both authentication checks answer true whatever the context holds.
   */
  @Override
  public boolean needsAdminAuthentication(ZimbraContext context) {
    return true;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext context) {
    return true;
  }

  /**
   * Registering makes the mapping from getServices reachable, and stop removes it again.
   */
  @Override
  public void start() throws Service.ServiceStartException {
    mSoapServiceManager.register(this);
  }

  @Override
  public void stop() {
    mSoapServiceManager.unregister(this);
  }
}
