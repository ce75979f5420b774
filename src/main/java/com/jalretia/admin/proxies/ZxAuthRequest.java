/*
 * Proxy for AuthRequest that logs it as "Auth" with no extracted details, so a failed action
 * carries only the reason.
 */
package com.jalretia.admin.proxies;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminActivityLogger;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.ZimbraContext;

public class ZxAuthRequest extends AdminProxy {
  @Inject
  public ZxAuthRequest(
    Provisioning provisioning,
    ZxAdminActivityLogger adminActivityLogger,
    Clock clock,
    EmptyAdditionalInformationExtractor stubInformationExtractor
  ) {
    super(
      provisioning,
      adminActivityLogger,
      clock,
      "AuthRequest",
      stubInformationExtractor,
      stubInformationExtractor
    );
  }

  /**
   * Names the actor from the request's "name" parameter, or "unknown" if it is absent, instead of
   * resolving the authenticated account id.
   */
  @Override
  protected String getAccountName(ZimbraContext context){
    return context.getParameter("name", "unknown");
  }

}
