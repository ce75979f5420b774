// Stand-in for the host mail server's API (org.openzal.zal): a deployed zimlet entry.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class Zimlet extends Entry
{
  public Zimlet(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.ZIMLET, name, attrs);
  }

  public String getPriority()
  {
    return getAttr(ProvisioningImp.A_zimbraZimletPriority);
  }
}
