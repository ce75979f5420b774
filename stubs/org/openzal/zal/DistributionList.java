// Stand-in for the host mail server's API (org.openzal.zal): a distribution list; members are its forwarding addresses.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DistributionList extends Entry
{
  public DistributionList(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.DISTRIBUTIONLIST, name, attrs);
  }

  public Set<String> getMembersSet()
  {
    return getMultiAttrSet(ProvisioningImp.A_zimbraMailForwardingAddress);
  }

  /**
   * Members of nested lists are expanded; the nested lists' own addresses are left out.
   */
  public Set<String> getAllMembersSet()
  {
    Set<String> members = new LinkedHashSet<String>();
    collectMembers(this, members, new HashSet<String>());
    return members;
  }

  private static void collectMembers(DistributionList list, Set<String> members, Set<String> visited)
  {
    if (!visited.add(list.getName()))
    {
      return;
    }
    for (String member : list.getMembersSet())
    {
      DistributionList nested = ProvisioningImp.sGetDistributionListByName(member);
      if (nested != null)
      {
        collectMembers(nested, members, visited);
      }
      else
      {
        members.add(member);
      }
    }
  }

  public Collection<String> getAliases()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraMailAlias);
  }

  public void addAlias(String alias)
  {
    ProvisioningImp.sAddAlias(this, alias);
  }

  public void addMembers(List<String> members)
  {
    Map<String, Object> attrs = new java.util.HashMap<String, Object>();
    attrs.put("+" + ProvisioningImp.A_zimbraMailForwardingAddress, members.toArray(new String[0]));
    modify(attrs);
  }

  public void removeMembers(List<String> members)
  {
    Set<String> current = getMembersSet();
    for (String member : members)
    {
      if (!current.contains(member))
      {
        throw new org.openzal.zal.exceptions.ZimbraException("no such member " + member + " in " + getName());
      }
    }
    Map<String, Object> attrs = new java.util.HashMap<String, Object>();
    attrs.put("-" + ProvisioningImp.A_zimbraMailForwardingAddress, members.toArray(new String[0]));
    modify(attrs);
  }

  public Collection<String> getPrefAllowAddressForDelegatedSender()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
  }

  public void setPrefAllowAddressForDelegatedSender(Collection<String> addresses)
  {
    setMultiAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, addresses);
  }
}
