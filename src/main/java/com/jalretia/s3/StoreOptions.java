/*
 * Value object that groups a bucket configuration, the infrequent-access flag and threshold, and a
 * server prefix, and serves as the key of both S3FS caches. Equality covers all four fields. The
 * constructor is package-private, so only classes in this package can build one.
 */
package com.jalretia.s3;

public class StoreOptions {
    private final S3BucketConfiguration mS3BucketConfiguration;
    private final boolean mUseInfrequentAccess;
    private final long    mInfrequentAccessThreshold;
    private final String  mServerPrefix;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      StoreOptions that = (StoreOptions) o;

      if (mUseInfrequentAccess != that.mUseInfrequentAccess) return false;
      if (mInfrequentAccessThreshold != that.mInfrequentAccessThreshold) return false;
      // Bucket equality delegates to S3BucketConfiguration.equals, so two keys match only as far
      // as that method decides.
      if (mS3BucketConfiguration != null ? !mS3BucketConfiguration.equals(that.mS3BucketConfiguration) : that.mS3BucketConfiguration != null)
        return false;
      return mServerPrefix != null ? mServerPrefix.equals(that.mServerPrefix) : that.mServerPrefix == null;
    }

    @Override
    public int hashCode() {
      int result = mS3BucketConfiguration != null ? mS3BucketConfiguration.hashCode() : 0;
      result = 31 * result + (mUseInfrequentAccess ? 1 : 0);
      result = 31 * result + (int) (mInfrequentAccessThreshold ^ (mInfrequentAccessThreshold >>> 32));
      result = 31 * result + (mServerPrefix != null ? mServerPrefix.hashCode() : 0);
      return result;
    }

    public S3BucketConfiguration getS3BucketConfiguration() {
      return mS3BucketConfiguration;
    }

    public boolean useInfrequentAccess() {
      return mUseInfrequentAccess;
    }

    public long getInfrequentAccessThreshold() {
      return mInfrequentAccessThreshold;
    }

    /**
     * Filled from the descriptor's volume prefix, and used as the "prefix-" segment of the
     * destination path.
     */
    public String getServerPrefix() {
      return mServerPrefix;
    }

    StoreOptions(
      S3BucketConfiguration s3BucketConfiguration,
      boolean useInfrequentAccess,
      long infrequentAccessThreshold,
      String serverPrefix
    ) {
      mS3BucketConfiguration = s3BucketConfiguration;
      mUseInfrequentAccess = useInfrequentAccess;
      mInfrequentAccessThreshold = infrequentAccessThreshold;
      mServerPrefix = serverPrefix;
    }
  }
