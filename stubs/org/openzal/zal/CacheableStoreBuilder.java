// Stand-in for the host mail server's API (org.openzal.zal): builds the store of a volume (made once, then cached).
package org.openzal.zal;

public interface CacheableStoreBuilder
{
  Store make(String volumeId);
}
