// Stand-in for the host mail server's API (org.openzal.zal): a server entry; "localhost" is this server.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Server extends Entry
{
  public Server(@NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.SERVER, name, attrs);
  }

  public Collection<String> getHsmPolicy()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraHsmPolicy);
  }

  public void setHsmPolicy(Iterable<String> policies)
  {
    List<String> values = new ArrayList<String>();
    for (String policy : policies)
    {
      values.add(policy);
    }
    setMultiAttr(ProvisioningImp.A_zimbraHsmPolicy, values);
  }

  public void addHsmPolicy(String policy)
  {
    addMultiAttrValue(ProvisioningImp.A_zimbraHsmPolicy, policy);
  }

  public Collection<String> getServiceEnabled()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraServiceEnabled);
  }

  public Collection<String> getServiceInstalled()
  {
    return getMultiAttr(ProvisioningImp.A_zimbraServiceInstalled);
  }

  public boolean isXMPPEnabled()
  {
    return getBooleanAttr(ProvisioningImp.A_zimbraXMPPEnabled, false);
  }

  public String getServiceHostname()
  {
    return getAttr(ProvisioningImp.A_zimbraServiceHostname, getName());
  }

  public String getAdminURL(String path)
  {
    String port = System.getProperty("zal.admin.port", getAttr(ProvisioningImp.A_zimbraAdminPort, "7071"));
    // Always plain http, on the port of system property zal.admin.port when set, else the admin
    // port attribute; the host builds admin URLs with https.
    return "http://" + getServiceHostname() + ":" + port + path;
  }
}
