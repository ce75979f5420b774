// Stand-in for the host mail server's API (org.openzal.zal): a class of service, the defaults of the accounts that name it.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Cos extends Entry
{
  public Cos(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.COS, name, attrs);
  }

  public String getNotes()
  {
    return getAttr(ProvisioningImp.A_zimbraNotes);
  }

  public void setNotes(String notes)
  {
    setAttr(ProvisioningImp.A_zimbraNotes, notes);
  }

  public Collection<String> getACE()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraACE);
  }

  public void setACE(List<String> aces)
  {
    setMultiAttr(ProvisioningImp.A_zimbraACE, aces);
  }

  public long getMailQuota()
  {
    return getLongAttr(ProvisioningImp.A_zimbraMailQuota, 0L);
  }
}
