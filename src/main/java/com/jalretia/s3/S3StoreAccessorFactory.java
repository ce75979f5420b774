/*
 * Turns a store descriptor and a volume into a StoreAccessorImpl backed by an S3FS. It resolves
 * the descriptor's bucket configuration id against the global config and wraps the descriptor's
 * settings in a StoreOptions key. One S3FS is reused for each key, through this class's own map
 * layered on top of the S3FSFactory cache.
 */
package com.jalretia.s3;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.powerstore.StoreAccessorImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreVolume;

@Singleton
public class S3StoreAccessorFactory {

  private final Map<StoreOptions, S3FS> mStores;
  private final S3FSFactory             mS3FSFactory;
  private final MailboxManager          mMailboxManager;
  private final GlobalConfig            mGlobalConfig;

  @Inject
  public S3StoreAccessorFactory(
    ConfigProvider configProvider,
    S3FSFactory s3FSFactory,
    MailboxManager mailboxManager
  ) {
    mGlobalConfig = configProvider.getGlobalConfig();
    mS3FSFactory = s3FSFactory;
    mMailboxManager = mailboxManager;
    mStores = new HashMap<StoreOptions, S3FS>();
  }

  public StoreAccessorImpl build(S3StoreDescriptor s3StoreDescriptor, StoreVolume volume) {
    S3BucketConfiguration s3BucketConfiguration = getS3Credentials(s3StoreDescriptor.getBucketConfigurationId());

    StoreOptions storeOptions = new StoreOptions(
      s3BucketConfiguration,
      s3StoreDescriptor.getUseInfrequentAccess(),
      s3StoreDescriptor.getInfrequentAccessThreshold(),
      s3StoreDescriptor.getVolumePrefix()
    );

    if(!mStores.containsKey(storeOptions)) {
      // Descriptors that differ only in name, volume id or current flag share one S3FS, because
      // only these four values form the key.
      mStores.put(storeOptions, mS3FSFactory.create(storeOptions));
    }
    return new StoreAccessorImpl(
      mMailboxManager,
      mStores.get(storeOptions),
      volume
    );
  }

  /**
   * Searches the configured buckets one by one by uuid. s3Id must be non-null, and an id with no
   * match raises a RuntimeException that names it.
   */
  private S3BucketConfiguration getS3Credentials(String s3Id) {
    Collection<S3BucketConfiguration> s3BucketConfigurationList = mGlobalConfig.getS3BucketConfigurations();
    for (S3BucketConfiguration s3BucketConfig : s3BucketConfigurationList) {
      if (s3Id.equals(s3BucketConfig.getUuid())) {
        return s3BucketConfig;
      }
    }
    throw new RuntimeException("Unknown S3 bucket configuration identified by " + s3Id);
  }
}
