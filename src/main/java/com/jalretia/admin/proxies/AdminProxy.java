/*
 * Wraps a delegate SOAP admin handler so that each call through handleRequest is recorded as an
 * admin action in the activity logger. Before the delegate runs, the initial extractor collects
 * details from the request. After it runs, the additional extractor collects more, and the two
 * maps are merged into a successful action. If the exception container holds an exception after
 * the delegate, or one a subclass set before calling in, a failed action carrying the exception
 * message is logged instead. setOriginalHandler must be called before any handler method, because
 * the delegate is null until then and every call forwards to it.
 */
package com.jalretia.admin.proxies;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.OverridenSoapHandler;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

public class AdminProxy implements OverridenSoapHandler {

  private Provisioning                 mProvisioning;
  private final Clock                  mClock;
  private final AdditionalInformationExtractor mInitialInformationExtractor;
  private final String                 mRequestName;
  private final ZxAdminActivityLogger  mAdminActivityLogger;
  private final AdditionalInformationExtractor mAdditionalInformationExtractor;
  /**
   * Delegate that does the real work; null until setOriginalHandler is called.
   */
  private SoapHandler mOriginalSoapHandler;

  @Inject
  public AdminProxy(
    Provisioning provisioning,
    ZxAdminActivityLogger adminActivityLogger,
    Clock clock,
    @Assisted String requestName,
    @Assisted(value = "initialInformationExtractor") AdditionalInformationExtractor initialInformationExtractor,
    @Assisted(value = "additionalInformationExtractor") AdditionalInformationExtractor additionalInformationExtractor)
  {
    mProvisioning = provisioning;
    mClock = clock;
    mInitialInformationExtractor = initialInformationExtractor;
    mRequestName = removeRequestPostfix(requestName);
    mAdminActivityLogger = adminActivityLogger;
    mAdditionalInformationExtractor = additionalInformationExtractor;
    mOriginalSoapHandler = null;
  }

  /**
   * Strips one trailing "Request", so "DelegateAuthRequest" becomes "DelegateAuth" and
   * "AuthRequest" becomes "Auth"; a name without that suffix comes back unchanged.
   */
  private String removeRequestPostfix(String requestName) {
    if (requestName.endsWith("Request")) {
      requestName = StringUtils.removeEnd(requestName, "Request");
    }
    return requestName;
  }

  @Override
  public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer zimbraExceptionContainer) {
    // Taken before the delegate runs, so it sees provisioning as it was before the request took
    // effect.
    Map<String, String> initialInfo = extractInitialInfo(context, soapResponse);
    // A request a subclass already refused (its exception is in the container) does not reach the
    // delegate.
    if (zimbraExceptionContainer.getException() == null) {
      mOriginalSoapHandler.handleRequest(context, soapResponse, zimbraExceptionContainer);
    }
    // Taken after the delegate, so its lookups can find objects the request has just created.
    Map<String, String> additionalInfo = extractAdditionalInfo(context, soapResponse);
    ZxAdminAction action = getAdminAction(context, initialInfo, additionalInfo);
    // On failure the success action built above is discarded. The failed action keeps only the
    // additional info plus the reason, not the initial info.
    if(zimbraExceptionContainer.getException() != null) {
      action = getFailedAdminAction(context, soapResponse, zimbraExceptionContainer.getException());
    }
    mAdminActivityLogger.addAction(action);
  }

  @Override
  public boolean needsAdminAuthentication(ZimbraContext context) {
    return mOriginalSoapHandler.needsAdminAuthentication(context);
  }

  @Override
  public boolean needsAuthentication(ZimbraContext context) {
    return mOriginalSoapHandler.needsAuthentication(context);
  }

  protected String getAccountName(ZimbraContext context){
    String accountName;
    String accountId = context.getAuthenticatedAccontId();
    Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountId);
    if(account != null){
      accountName = account.getName();
      if (!accountName.contains("@")) {
        String domainName = account.getDomainName();
        if(domainName != null && !domainName.equalsIgnoreCase("null")) {
          accountName += "@" + domainName;
        }
      }
    } else if(mProvisioning.isValidUid(accountId)) {
      accountName = "zimbra";
    } else {
      accountName = accountId;
    }
    return accountName;
  }

  private String getIpAddress(ZimbraContext context) {
    String clientIPString = context.getRequesterIp();
    // An empty requester IP is logged as "???".
    if(clientIPString.isEmpty()) clientIPString = "???";
    return clientIPString;
  }

  /**
   * Any Throwable from the extractor is logged as a warning and replaced by an empty map, so a
   * failing extractor does not stop the request from being handled or recorded.
   */
  private Map<String, String> extractInitialInfo(ZimbraContext context, SoapResponse soapResponse){
    Map<String, String> info;
    try{
      info = mInitialInformationExtractor.extractInfo(mProvisioning, context);
    } catch (Throwable ex) {
      ZELog.admin.warn("Unable to extract initial information: " + Utils.exceptionToString(ex));
      info = Collections.emptyMap();
    }
    return info;
  }

  private Map<String, String> extractAdditionalInfo(ZimbraContext context, SoapResponse soapResponse){
    Map<String, String> info;
    try{
      info = mAdditionalInformationExtractor.extractInfo(mProvisioning, context);
    } catch (Throwable ex) {
      ZELog.admin.warn("Unable to extract additional information: " + Utils.exceptionToString(ex));
      info = Collections.emptyMap();
    }
    return info;
  }

  public ZxAdminAction getAdminAction(ZimbraContext context, Map<String, String> initialInfo, Map<String, String> additionalInfo){
    // Both maps are copied into a new map, so a key in the additional info overrides the same key
    // in the initial info. The action is marked successful and stamped with the clock's current
    // time.
    Map<String, String> info = new HashMap<>();
    info.putAll(initialInfo);
    info.putAll(additionalInfo);
    return new ZxAdminAction(getAccountName(context), mRequestName, true, getIpAddress(context), mClock.now(), info);
  }

  /**
   * Runs the additional extractor again rather than reusing earlier results, then adds the
   * exception message under "reason", overwriting any extracted entry with that key. If the
   * extractor fails, a fresh HashMap is used so the put still works.
   */
  public ZxAdminAction getFailedAdminAction(ZimbraContext context, SoapResponse soapResponse, Throwable exception) {
    Map<String, String> info;
    try{
      info = mAdditionalInformationExtractor.extractInfo(mProvisioning, context);
    } catch (Throwable ex) {
      ZELog.admin.warn("Unable to extract information: " + Utils.exceptionToString(ex));
      info = new HashMap<>();
    }
    info.put("reason", exception.getMessage());
    return new ZxAdminAction(getAccountName(context), mRequestName, false, getIpAddress(context), mClock.now(), info);
  }

  /**
   * Must be called before handleRequest or either authentication check.
   */
  public void setOriginalHandler(SoapHandler soapHandler){
    mOriginalSoapHandler = soapHandler;
  }
}
