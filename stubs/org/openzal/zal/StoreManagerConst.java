// Stand-in for the host mail server's API (org.openzal.zal): names the item tables' volume column.
package org.openzal.zal;

import org.openzal.zal.lib.ZimbraVersion;

public class StoreManagerConst
{
  public static String getVolumeField()
  {
    return ZimbraVersion.current.isAtLeast(8) ? "locator" : "volume_id";
  }
}
