// Stand-in for the host mail server's API (org.openzal.zal): the store of each volume (registered builders, else local files).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.extension.Zimbra;

import java.util.HashMap;
import java.util.Map;

/**
 * All instances share the registrations. While the extension overrides the host's store manager
 * (extension.Zimbra), a registered builder makes its volume's store on first use and that store is
 * kept until unregister; otherwise, and for other volumes, the volume's LocalStore serves.
 */
public class StoreManager
{
  private static final Map<String, CacheableStoreBuilder> sBuilders = new HashMap<String, CacheableStoreBuilder>();
  private static final Map<String, Store>                 sMadeStores = new HashMap<String, Store>();

  public StoreManager()
  {
  }

  @NotNull
  public Store getStore(String volumeId)
  {
    CacheableStoreBuilder builder = null;
    if (Zimbra.isStoreManagerOverridden())
    {
      synchronized (sBuilders)
      {
        Store made = sMadeStores.get(volumeId);
        if (made != null)
        {
          return made;
        }
        builder = sBuilders.get(volumeId);
      }
    }
    if (builder == null)
    {
      return new LocalStore(new VolumeManager().getById(volumeId));
    }
    Store store = builder.make(volumeId);
    synchronized (sBuilders)
    {
      if (sBuilders.get(volumeId) == builder)
      {
        Store made = sMadeStores.get(volumeId);
        if (made != null)
        {
          return made;
        }
        sMadeStores.put(volumeId, store);
      }
    }
    return store;
  }

  public void register(@NotNull CacheableStoreBuilder builder, @NotNull String volumeId)
  {
    synchronized (sBuilders)
    {
      sBuilders.put(volumeId, builder);
      sMadeStores.remove(volumeId);
    }
  }

  public void unregister(@NotNull String volumeId)
  {
    synchronized (sBuilders)
    {
      sBuilders.remove(volumeId);
      sMadeStores.remove(volumeId);
    }
  }
}
