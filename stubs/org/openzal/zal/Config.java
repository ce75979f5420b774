// Stand-in for the host mail server's API (org.openzal.zal): the global configuration entry.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public class Config extends Entry
{
  public Config(@NotNull Map<String, Object> attrs)
  {
    super(EntryType.GLOBALCONFIG, "globalconfig", attrs);
  }

  @Nullable
  public Domain getDefaultDomain()
  {
    String name = getAttr(ProvisioningImp.A_zimbraDefaultDomainName);
    return name == null ? null : ProvisioningImp.sGetDomainByName(name);
  }

  public String getVersionCheckNotificationEmail()
  {
    return getAttr(ProvisioningImp.A_zimbraVersionCheckNotificationEmail);
  }
}
