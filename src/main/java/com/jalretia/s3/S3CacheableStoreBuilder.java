/*
 * For a given volume id, creates a Store that wraps the local store cache together with an S3
 * accessor bound to one fixed store descriptor. The descriptor is supplied per builder through the
 * assisted factory, while the cache, accessor factory and volume manager are injected.
 */
package com.jalretia.s3;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.powerstore.LocalStoreCache;
import com.jalretia.powerstore.StoreAccessorWrapper;

import org.openzal.zal.CacheableStoreBuilder;
import org.openzal.zal.Store;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class S3CacheableStoreBuilder implements CacheableStoreBuilder
{
  private final S3StoreAccessorFactory mS3StoreAccessorFactory;
  private final LocalStoreCache        mLocalStoreCache;
  private final VolumeManager          mVolumeManager;
  private final S3StoreDescriptor      mS3StoreDescriptor;

  @Inject
  public S3CacheableStoreBuilder(
    S3StoreAccessorFactory s3StoreAccessorFactory,
    LocalStoreCache localStoreCache,
    VolumeManager volumeManager,
    @Assisted S3StoreDescriptor s3StoreDescriptor
  )
  {
    mS3StoreAccessorFactory = s3StoreAccessorFactory;
    mLocalStoreCache = localStoreCache;
    mVolumeManager = volumeManager;
    mS3StoreDescriptor = s3StoreDescriptor;
  }

  @Override
  public Store make(String volumeId)
  {
    // Each call looks the volume up again and returns a new wrapper.
    StoreVolume volume = mVolumeManager.getById(volumeId);
    return new StoreAccessorWrapper(
      mLocalStoreCache,
      mS3StoreAccessorFactory.build(mS3StoreDescriptor, volume)
    );
  }
}
