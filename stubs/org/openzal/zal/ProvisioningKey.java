// Stand-in for the host mail server's API (org.openzal.zal): keys by which provisioning entries are named.
package org.openzal.zal;

public class ProvisioningKey
{
  public enum ByCacheEntry
  {
    id, name
  }
}
