/*
 * Replaces the platform store manager for the lifetime of the service and brings S3 stores up at
 * start. Start overrides the store manager, then registers a store for each S3 descriptor in the
 * local server config through CustomS3StoreConfigListener.registerStore. It writes the descriptors
 * back if any received a volume id. Only then does it attach three listeners: server S3 stores,
 * global bucket configurations and local store cache size.
 */
package com.jalretia.powerstore.services;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListenerManager;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeInstanceId;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.Collection;
import java.util.Collections;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.extension.Zimbra;

public class OverrideZimbraStoreManagerService implements Service
{
  private final ServerConfig                                 mServerConfig;
  private final Zimbra                                       mZimbra;
  private final ConfigListenerManager                            mConfigListenerManager;
  private final CustomS3CredentialsConfigListener            mCustomS3CredentialsConfigListener;
  private final CustomS3StoreConfigListener                  mCustomS3StoreConfigListener;
  private final LocalStoreMaxCacheSizeConfigListener         mLocalStoreMaxCacheSizeConfigListener;
  /**
   * Identifies the local server's s3Stores attribute, watched by the store listener.
   */
  private final AttributeInstanceId mServerAttributeId;
  /**
   * Identifies the global s3BucketConfigurations attribute, watched by the credentials listener.
   */
  private final AttributeInstanceId mGlobalAttributeId;
  /**
   * Identifies the local server's localStoreCacheSize attribute, watched by the cache size
   * listener.
   */
  private final AttributeInstanceId mLocalStoreCacheSizeAttributeId;

  @Inject
  public OverrideZimbraStoreManagerService(
    Zimbra zimbra,
    Provisioning provisioning,
    ConfigProvider configProvider,
    ConfigListenerManager configListenerManager,
    CustomS3CredentialsConfigListener customS3CredentialsConfigListener,
    CustomS3StoreConfigListener customS3StoreConfigListener,
    LocalStoreMaxCacheSizeConfigListener localStoreMaxCacheSizeConfigListener)
  {
    mZimbra = zimbra;
    mConfigListenerManager = configListenerManager;
    mCustomS3CredentialsConfigListener = customS3CredentialsConfigListener;
    mCustomS3StoreConfigListener = customS3StoreConfigListener;
    mLocalStoreMaxCacheSizeConfigListener = localStoreMaxCacheSizeConfigListener;

    Server localServer = provisioning.getLocalServer();
    mServerConfig = configProvider.getServerConfig(localServer);
    mServerAttributeId = new AttributeInstanceId(ConfigType.server, localServer.getId(), Attribute.s3Stores);
    mGlobalAttributeId = new AttributeInstanceId(ConfigType.global, "", Attribute.s3BucketConfigurations);
    mLocalStoreCacheSizeAttributeId = new AttributeInstanceId(ConfigType.server, localServer.getId(), Attribute.localStoreCacheSize);
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The override happens before any store is registered, so registrations go to the overriding
    // store manager.
    mZimbra.overrideZimbraStoreManager();

    boolean                     updateStores = false;
    Collection<S3StoreDescriptor> stores       = mServerConfig.getS3Stores();

    for (S3StoreDescriptor storeDescriptor : stores)
    {
      // registerStore runs for every descriptor because it stands first in the expression. It may
      // assign volume ids to the descriptors in this collection.
      updateStores = mCustomS3StoreConfigListener.registerStore(storeDescriptor) || updateStores;
    }

    if (updateStores)
    {
      try
      {
        // Writing back persists the volume ids assigned above; a failure is only logged and start
        // continues.
        mServerConfig.setAttribute(Attribute.s3Stores, stores);
      }
      catch (InvalidValueForAttributeError invalidValueForAttributeError)
      {
        ZELog.powerstore.err(Utils.exceptionToString(invalidValueForAttributeError));
      }
    }

    // Listeners are attached only after the initial registration, so that pass does not also
    // trigger the store listener from within start.
    mConfigListenerManager.registerOnAttributeInstanceId(mCustomS3StoreConfigListener, Collections.singleton(mServerAttributeId));
    mConfigListenerManager.registerOnAttributeInstanceId(mCustomS3CredentialsConfigListener, Collections.singleton(mGlobalAttributeId));
    mConfigListenerManager.registerOnAttributeInstanceId(mLocalStoreMaxCacheSizeConfigListener, Collections.singleton(mLocalStoreCacheSizeAttributeId));

  }

  @Override
  public void stop()
  {
    // Undoes the listener registrations and the store manager override made in start(), which
    // makes both again.
    mConfigListenerManager.unregister(mCustomS3StoreConfigListener);
    mConfigListenerManager.unregister(mCustomS3CredentialsConfigListener);
    mConfigListenerManager.unregister(mLocalStoreMaxCacheSizeConfigListener);
    mZimbra.restoreZimbraStoreManager();
  }
}
