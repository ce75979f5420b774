/*
 * Proxy for DelegateAuthRequest that refuses the request when view-mail is disabled in the admin
 * properties, unless the caller's account is named "zimbra". A refused request is logged here as a
 * failed action, and its exception is put in the container without calling the parent. It is
 * therefore recorded once and never reaches the delegate. Allowed requests go through the parent,
 * whose additional extractor records the target account's name.
 */
package com.jalretia.admin.proxies;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.PermissionDeniedException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

public class ZxDelegateAuth extends AdminProxy {

  private final Provisioning           mProvisioning;
  /**
   * Kept here because the parent's logger field is private; used to log refusals directly.
   */
  private final ZxAdminActivityLogger mAdminActivityLogger;
  private final AdminProperties mAdminProperties;

  @Inject
  public ZxDelegateAuth(
    Provisioning provisioning,
    ZxAdminActivityLogger adminActivityLogger,
    Clock clock,
    AdminProperties adminProperties,
    EmptyAdditionalInformationExtractor stubInformationExtractor
  ) {
    super(
      provisioning,
      adminActivityLogger,
      clock,
      "DelegateAuthRequest",
      stubInformationExtractor,
      new ZxDelegateAuth.InfoExtractor()
    );
    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    mAdminProperties = adminProperties;
  }

  @Override
  public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer zimbraExceptionContainer) {
    ZxAdminActivityLogger logger = mAdminActivityLogger;
    boolean viewMailEnabled = mAdminProperties.isViewMailEnabled();
    // The caller is looked up by id only. An unknown id counts as not "zimbra" and is refused.
    if(!viewMailEnabled && !isZimbra(context.getAuthenticatedAccontId())) {
      Exception permDenied = new PermissionDeniedException("This feature has been disabled by a Global Administrator");
      ZxAdminAction action = getFailedAdminAction(context, soapResponse, permDenied);
      logger.addAction(action);
      zimbraExceptionContainer.setException(permDenied);
      // Returning here skips super.handleRequest, which would otherwise log a second action for
      // the same request.
      return;
    }
    super.handleRequest(context, soapResponse, zimbraExceptionContainer);
  }

  private boolean isZimbra(String accountId) {
    Account account = mProvisioning.getAccountById(accountId);
    if(account == null) return false;
    return account.getName().equals("zimbra");
  }

  static class InfoExtractor implements AdditionalInformationExtractor {
    @Override
    public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request) {
      Map<String, String> info = new HashMap<>();
      String name = "???";
      // The "account" parameter is resolved by name or id. A missing or unknown account is
      // recorded as "???".
      String accountId = request.getParameter("account", "");
      Account account = ZEUtils.getAccountByNameOrId(provisioning, accountId);
      if (account != null) {
        name = account.getName();
      }

      info.put("target account", name);

      return info;
    }
  }
}
