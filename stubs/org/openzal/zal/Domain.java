// Stand-in for the host mail server's API (org.openzal.zal): a domain entry of the in-memory provisioning.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Domain extends Entry
{
  public Domain(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.DOMAIN, name, attrs);
  }

  public List<Account> getAllAccounts()
  {
    return ProvisioningImp.sGetAllAccounts(this);
  }

  public int getDomainMaxAccounts()
  {
    return (int) getLongAttr(ProvisioningImp.A_zimbraDomainMaxAccounts, -1L);
  }

  public long getMailDomainQuota()
  {
    return getLongAttr(ProvisioningImp.A_zimbraMailDomainQuota, 0L);
  }

  public String getDomainDefaultCOSId()
  {
    return getAttr(ProvisioningImp.A_zimbraDomainDefaultCOSId);
  }

  public Collection<String> getDomainCOSMaxAccounts()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraDomainCOSMaxAccounts);
  }

  public String getDomainAliasTargetId()
  {
    return getAttr(ProvisioningImp.A_zimbraDomainAliasTargetId);
  }

  public String getPublicHostname()
  {
    return getAttr(ProvisioningImp.A_zimbraPublicServiceHostname);
  }

  public void setDomainTypeAsString(String type)
  {
    setAttr(ProvisioningImp.A_zimbraDomainType, type);
  }
}
