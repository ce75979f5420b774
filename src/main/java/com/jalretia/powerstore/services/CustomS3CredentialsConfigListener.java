/*
 * Keeps registered S3 stores in step with the global list of S3 bucket configurations. On each
 * update it reads the local server's s3Stores attribute and matches each configuration's uuid
 * against each store's bucket configuration id. Every matching store is unregistered and
 * registered again with a store freshly built by the factory. The list is written back to global
 * config only when updateUuid() returned true for at least one configuration.
 */
package com.jalretia.powerstore.services;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.s3.S3CacheableStoreBuilderFactory;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.Collection;

import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;

public class CustomS3CredentialsConfigListener implements ConfigListener<Collection<S3BucketConfiguration>>
{
  private final GlobalConfig mGlobalConfig;
  private final StoreManager mStoreManager;
  private final S3CacheableStoreBuilderFactory mS3CacheableStoreBuilderFactory;
  private final ServerConfig mServerConfig;

  @Inject
  public CustomS3CredentialsConfigListener(
    ConfigProvider configProvider,
    Provisioning provisioning,
    StoreManager storeManager,
    S3CacheableStoreBuilderFactory s3CacheableStoreBuilderFactory)
  {
    mGlobalConfig = configProvider.getGlobalConfig();
    mStoreManager = storeManager;
    mS3CacheableStoreBuilderFactory = s3CacheableStoreBuilderFactory;
    mServerConfig = configProvider.getServerConfig(provisioning.getLocalServer());
  }

  @Override
  public void update(Collection<S3BucketConfiguration> value)
  {
    boolean update = false;
    Collection<S3StoreDescriptor> stores = mServerConfig.getValue(Attribute.s3Stores);
    for (S3BucketConfiguration s3credentials : value)
    {
      // updateUuid() runs on every configuration before its getUuid() is compared below, so the
      // match uses the uuid as it stands after that call.
      if (s3credentials.updateUuid())
      {
        update = true;
      }
      // The store list is scanned once per configuration, and one configuration may match several
      // stores.
      for (S3StoreDescriptor store : stores)
      {
        if (s3credentials.getUuid().equals(store.getBucketConfigurationId()))
        {
          // Unregistering the volume id first makes the volume end up bound only to the store
          // built from the current configuration.
          mStoreManager.unregister(store.getVolumeId());
          mStoreManager.register(mS3CacheableStoreBuilderFactory.create(store), store.getVolumeId());
        }
      }
    }
    if (update)
    {
      try
      {
        // An update in which no updateUuid() call returned true causes no write back to global
        // config.
        mGlobalConfig.setAttribute(Attribute.s3BucketConfigurations, value);
      }
      catch (InvalidValueForAttributeError e)
      {
      }
    }
  }
}
