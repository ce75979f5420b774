// Stand-in for the host mail server's API (org.openzal.zal): admin SOAP calls to a server of the installation.
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.AccountQuotaInfo;
import org.openzal.zal.AdministrationConstants;
import org.openzal.zal.AuthToken;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.QuotaUsage;
import org.openzal.zal.Server;
import org.openzal.zal.XMLElement;
import org.openzal.zal.ZAuthToken;
import org.openzal.zal.exceptions.NoSuchServerException;
import org.openzal.zal.exceptions.ZimbraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls go to the server's admin URL with an admin token of the host's own system account.
 */
public class RemoteSoapProvisioning
{
  @NotNull
  public static GetQuotaResponse invokeJaxb(@NotNull GetQuotaRequest request, @NotNull String serverName)
  {
    List<AccountQuotaInfo> quotas = new ArrayList<AccountQuotaInfo>();
    for (SoapElement account : invoke(request.toXMLElement(), serverName)
      .getPathElementList(new String[]{AdministrationConstants.E_ACCOUNT}))
    {
      quotas.add(new AccountQuotaInfo(
        account.getAttribute(AdministrationConstants.A_NAME),
        account.getAttribute(AdministrationConstants.A_ID),
        account.getAttributeLong(AdministrationConstants.A_QUOTA_USED),
        account.getAttributeLong(AdministrationConstants.A_QUOTA_LIMIT)
      ));
    }
    return new GetQuotaResponse(quotas);
  }

  /**
   * Quota usage of every account of the server.
   */
  @NotNull
  public static List<QuotaUsage> getQuotaUsage(@NotNull String serverName)
  {
    List<QuotaUsage> usages = new ArrayList<QuotaUsage>();
    for (AccountQuotaInfo info : invokeJaxb(new GetQuotaRequest(null, false, 0, 0, "totalUsed", false, false), serverName).getAccountQuotas()) {
      usages.add(new QuotaUsage(info.getName(), info.getId(), info.getQuotaUsed(), info.getQuotaLimit()));
    }
    return usages;
  }

  @NotNull
  private static SoapElement invoke(@NotNull XMLElement request, @NotNull String serverName)
  {
    ProvisioningImp provisioning = new ProvisioningImp();
    Server server = null;
    for (Server candidate : provisioning.getAllServers())
    {
      if (candidate.getName().equals(serverName) || candidate.getId().equals(serverName)) {
        server = candidate;
      }
    }
    if (server == null) {
      throw new NoSuchServerException(serverName);
    }
    Account system = provisioning.getZimbraUser();
    SoapTransport transport = new SoapTransport(server.getAdminURL(AdministrationConstants.ADMIN_SERVICE_URI));
    transport.setAuthToken(new ZAuthToken(AuthToken.issue(system.getId(), true, false).getValue()));
    try
    {
      return transport.invoke(request);
    }
    catch (IOException e)
    {
      throw new ZimbraException("SOAP call to " + serverName + " failed: " + e.getMessage(), e);
    }
  }
}
