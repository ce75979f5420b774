// Stand-in for the host mail server's API (org.openzal.zal): one entry to flush from the provisioning cache.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class CacheEntry
{
  private final ProvisioningKey.ByCacheEntry mBy;
  private final String                       mValue;

  public CacheEntry(@NotNull ProvisioningKey.ByCacheEntry by, @NotNull String value)
  {
    mBy = by;
    mValue = value;
  }

  public ProvisioningKey.ByCacheEntry getBy()
  {
    return mBy;
  }

  public String getValue()
  {
    return mValue;
  }
}
