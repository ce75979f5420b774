/*
 * Proxy for CreateAccountRequest that enforces quota limits before the request reaches the
 * delegate. It logs the new account's name together with the domain's account count. checkQuota
 * can put a PermissionDeniedException or NoSuchCosException into the container; the inherited
 * handleRequest then skips the delegate and records a failed action. The info extractor is passed
 * as the additional one, so it runs after the delegate has tried to create the account.
 */
package com.jalretia.admin.proxies;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.PermissionDeniedException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

public class ZxCreateAccount extends AdminProxy {
  private final Provisioning mProvisioning;

  @Inject
  public ZxCreateAccount(
    Provisioning provisioning, ZxAdminActivityLogger adminActivityLogger,
    EmptyAdditionalInformationExtractor stubInformationExtractor, Clock clock) {
    super(provisioning, adminActivityLogger, clock, "CreateAccountRequest", stubInformationExtractor, new ZxCreateAccount.InfoExtractor());

    mProvisioning = provisioning;
  }

  @Override
  public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer zimbraExceptionContainer) {
    // Must run before super.handleRequest, because the parent checks the container to decide
    // whether the delegate runs.
    checkQuota(context, zimbraExceptionContainer);

    super.handleRequest(context, soapResponse, zimbraExceptionContainer);
  }

  private void checkQuota(ZimbraContext context, ZimbraExceptionContainer zimbraExceptionContainer) {
    Account adminAccount = ZEUtils.getAccountByNameOrId(mProvisioning, context.getAuthenticatedAccontId());
    // Accounts for which isIsAdminAccount is true skip every quota check.
    if(adminAccount.isIsAdminAccount()) return;

    String rawCosId = context.getParameter("zimbraCOSId", "");
    String cosId;
    // Without a zimbraCOSId parameter, a fixed COS id is checked instead.
    if(rawCosId.isEmpty()){
      String defaultCosId = "e00428a1-0c00-11d9-836a-000d93afea2a";
      cosId = "e00428a1-0c00-11d9-836a-000d93afea2a";
    } else {
      cosId = rawCosId;
    }
    Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, cosId);
    if(cos == null){
      zimbraExceptionContainer.setException(new NoSuchCosException(cosId));
      return;
    }

    // An admin without zimbraDomainAdminMaxMailQuota gets -1 here.
    long maxAdminQuota = adminAccount.getLongAttr(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, -1);
    long maxCosQuota = cos.getMailQuota();
    String newQuota = context.getParameter("zimbraMailQuota", "");

    // A missing zimbraMailQuota parameter, or one equal to the COS quota, is allowed.
    if (newQuota.isEmpty()) {
      return;
    }
    // A non-numeric value makes Long.valueOf throw NumberFormatException, which leaves
    // handleRequest before the delegate runs.
    Long numQuota = Long.valueOf(newQuota);
    if (numQuota == maxCosQuota) {
      return;
    }

    // Rules for a custom quota. A limit of -1 denies any custom value, and a limit of 0 allows any
    // value. Otherwise a request of 0 (unlimited) is denied, and so is any value above the limit.
    // For example, a limit of 1073741824 bytes with a requested 2147483648 is refused with "your
    // current limit is 1024MB".
    if(maxAdminQuota == -1) {
      zimbraExceptionContainer.setException(new PermissionDeniedException("Cannot set custom account quota."));
    } else if(0 == maxAdminQuota) {
      return;
    } else if(0 == numQuota) {
      zimbraExceptionContainer.setException(new PermissionDeniedException("Cannot set an unlimited quota."));
    } else if(numQuota > maxAdminQuota) {
      long limitInMbs = maxAdminQuota / 1024 / 1024;
      zimbraExceptionContainer.setException(new PermissionDeniedException("Quota overlimit, your current limit is " + limitInMbs + "MB."));
    }
  }

  static class InfoExtractor implements AdditionalInformationExtractor {
    @Override
    public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request) {
      Map<String, String> info = new HashMap<>();
      info.put("accountName", request.getParameter("name", "???"));

      try {
        // Looked up after the delegate, so a newly created account is found and counted. An
        // unknown name adds no count entry.
        Account account = provisioning.getAccountByName(request.getParameter("name", ""));
        if (account != null) {
          Domain domain = provisioning.getDomainById(account.getDomainId());

          if (domain != null) {
            long num = ZxAdminUtils.getNumAccountsOnDomain(domain);
            long lim = ZxAdminUtils.getMaxAccountsOnDomain(domain);


            // Formatted as count/limit, such as "12/50". A negative count prints "???" and a limit
            // of -1 prints "unlimited".
            info.put("accounts/limit", (num>=0?num+"":"???") + "/" + (lim==-1 ? "unlimited" : lim));
          }
        }
      }
      catch (ZimbraException e) {
        // A ZimbraException during the lookup records "???/???", and the accountName entry is
        // kept.
        info.put("accounts/limit", "???/???");
      }

      return info;
    }
  }
}
