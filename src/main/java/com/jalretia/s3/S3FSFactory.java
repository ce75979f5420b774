/*
 * Builds S3FS file-system objects from a bucket configuration and storage options, and caches one
 * instance for each distinct StoreOptions value. create guards that cache with a lock and
 * delegates to the private builder. createIgnoreCache builds a fresh instance on every call with
 * fixed options. Both paths end in one builder, which picks either a custom-endpoint constructor
 * or an AWS region constructor, and appends the local server id to the destination path.
 */
package com.jalretia.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.s3.S3FS;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Provisioning;

public class S3FSFactory {

  private final ActivityManager mActivityManager;
  private final Provisioning    mProvisioning;
  /**
   * Guards every read and write of mCache, because HashMap is not thread-safe.
   */
  private final Lock            mLock;
  private final HashMap<StoreOptions, S3FS> mCache;

  @Inject
  public S3FSFactory(
    ActivityManager activityManager,
    Provisioning provisioning
  ) {
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mCache = new HashMap<StoreOptions, S3FS>();
    mLock = new ReentrantLock();
  }

  /**
   * Never touches mCache, so each call yields a new S3FS with infrequent access on, a threshold of
   * 65536 (64 * 1024) and an empty volume prefix.
   */
  public S3FS createIgnoreCache(S3BucketConfiguration s3BucketConfiguration) {
    return buildS3FS(
      s3BucketConfiguration,
      true,
      65536L,
      ""
    );
  }

  public S3FS create(StoreOptions storeOptions) {
    mLock.lock();
    try {
      // The check and the put happen under one lock, so two threads asking for equal options get
      // the same instance; equality comes from StoreOptions.equals.
      if (!mCache.containsKey(storeOptions)) {
        S3FS fs = buildS3FS(storeOptions);
        mCache.put(storeOptions, fs);
      }
      return mCache.get(storeOptions);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      mLock.unlock();
    }
  }

  private S3FS buildS3FS(StoreOptions storeOptions) {
    return buildS3FS(
      storeOptions.getS3BucketConfiguration(),
      storeOptions.useInfrequentAccess(),
      storeOptions.getInfrequentAccessThreshold(),
      storeOptions.getServerPrefix()
    );
  }


  private S3FS buildS3FS(
    S3BucketConfiguration s3BucketConfiguration,
    boolean useInfrequentAccess,
    long infrequentAccessThreshold,
    String volumePrefix
  ) {
    if (s3BucketConfiguration.isCustomS3()) {
      String accessKey = s3BucketConfiguration.getAccessKey();
      String secret = s3BucketConfiguration.getSecret();
      String bucketName = s3BucketConfiguration.getBucketName();
      String host = s3BucketConfiguration.getUrl();

      String destinationPath = s3BucketConfiguration.getDestinationPath();
      // Joins the base path, one slash, an optional "prefix-" and the server id: "backups" with
      // prefix "vol1" on server "s1" gives "backups/vol1-s1", while "backups/" with an empty
      // prefix gives "backups/s1".
      destinationPath = destinationPath + (destinationPath.endsWith("/") ? "" : "/") +
                        (volumePrefix.isEmpty() ? "" : volumePrefix + "-") +
                        mProvisioning.getLocalServer().getId();
      // The custom-endpoint constructor takes the host URL and no infrequent-access settings, so
      // those two arguments have no effect on this branch.
      return new S3FS(
        mActivityManager,
        accessKey,
        secret,
        bucketName,
        host,
        destinationPath
      );
    } else {
      String accessKey = s3BucketConfiguration.getAccessKey();
      String secret = s3BucketConfiguration.getSecret();
      String bucketName = s3BucketConfiguration.getBucketName();
      Region region;
      try {
        // Tries the enum constant name first, such as "US_EAST_1". If that throws, it retries with
        // the region id form, such as "us-east-1", and a failure there propagates to the caller.
        region = Region.getRegion(Regions.valueOf(s3BucketConfiguration.getRegion()));
      } catch (Exception e) {
        region = Region.getRegion(Regions.fromName(s3BucketConfiguration.getRegion()));
      }

      String destinationPath = s3BucketConfiguration.getDestinationPath();
      destinationPath = destinationPath + (destinationPath.endsWith("/") ? "" : "/") +
                        (volumePrefix.isEmpty() ? "" : volumePrefix + "-") +
                        mProvisioning.getLocalServer().getId();

      return new S3FS(
        mActivityManager,
        accessKey,
        secret,
        bucketName,
        region,
        destinationPath,
        useInfrequentAccess,
        infrequentAccessThreshold
      );
    }
  }
}
