// Stand-in for the host mail server's API (org.openzal.zal): writes attributes of an entry straight to the directory.
package org.openzal.zal;

import java.util.Map;

public class LdapUtil
{
  public static void modifyAttrs(Account account, Map<String, Object> attrs)
  {
    ProvisioningImp.sModifyAttrs(account, attrs);
  }
}
