// Stand-in for the host mail server's API (org.openzal.zal): kinds of provisioning cache entries that can be flushed.
package org.openzal.zal;

import org.openzal.zal.exceptions.ZimbraException;

public enum CacheEntryType
{
  acl, locale, account, config, globalgrant, cos, domain, galgroup, group, mime, server, alwaysOnCluster, zimlet;

  public static CacheEntryType fromString(String name)
  {
    for (CacheEntryType type : values())
    {
      if (type.name().equalsIgnoreCase(name))
      {
        return type;
      }
    }
    throw new ZimbraException("unknown cache entry type " + name);
  }
}
