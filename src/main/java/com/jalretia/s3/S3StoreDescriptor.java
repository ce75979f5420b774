/*
 * Describes one S3-backed store: its name, volume id, bucket configuration id, current flag and
 * infrequent-access settings. toContainer and fromContainer convert it to and from a Container
 * under fixed keys, and fromContainer fills in defaults for the optional keys. toString renders
 * that container as JSON. equals and hashCode cover every field, including the two that can change
 * after construction.
 */
package com.jalretia.s3;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.io.Serializable;

public class S3StoreDescriptor implements Serializable {
  /**
   * Used by fromContainer when the threshold key is absent; 64 * 1024 = 65536.
   */
  private static long DEFAULT_INFREQUENT_ACCESS_THRESHOLD = 64 * 1024;
  private String mName;
  private boolean mIsCurrent;

  private final boolean mUseInfrequentAccess;
  private final long    mInfrequentAccessThreshold;
  private final String  mVolumePrefix;

  private String mVolumeId;
  private String mBucketConfigurationId;

  public S3StoreDescriptor(
    String  name,
    String  volumeId,
    String  bucketConfigurationId,
    boolean isCurrent,
    boolean useInfrequentAccess,
    long    infrequentAccessThreshold,
    String  volumePrefix
  ) {
    mName = name;
    mIsCurrent = isCurrent;
    mUseInfrequentAccess = useInfrequentAccess;
    mInfrequentAccessThreshold = infrequentAccessThreshold;
    mVolumePrefix = volumePrefix;
    // A null volume id is stored as "", so getVolumeId does not return null for descriptors built
    // here.
    if (volumeId == null) volumeId = "";
    mVolumeId = volumeId;
    mBucketConfigurationId = bucketConfigurationId;
  }

  public String getName() {
    return mName;
  }

  /**
   * Still checks for null, because setVolumeId stores its argument unchanged.
   */
  public boolean hasVolumeId() {
    return mVolumeId != null && !mVolumeId.isEmpty();
  }

  public String getVolumeId() {
    return mVolumeId;
  }

  public String getBucketConfigurationId() {
    return mBucketConfigurationId;
  }

  public boolean getUseInfrequentAccess() {
    return mUseInfrequentAccess;
  }

  public long getInfrequentAccessThreshold() {
    return mInfrequentAccessThreshold;
  }

  public String getVolumePrefix() {
    return mVolumePrefix;
  }

  public Container toContainer() {
    Container container = new ContainerImpl();
    container.putString("name", mName);
    container.putString("volumeId", mVolumeId);
    container.putString("bucketConfigurationId", mBucketConfigurationId);
    container.putBoolean("isCurrent", mIsCurrent);
    container.putBoolean("useInfrequentAccess", mUseInfrequentAccess);
    container.putLong("infrequentAccessThreshold", mInfrequentAccessThreshold);
    container.putString("volumePrefix", mVolumePrefix);
    return container;
  }

  public static S3StoreDescriptor fromContainer(Container container) {
    return new S3StoreDescriptor(
      container.getString("name"),
      container.optString("volumeId", ""),
      container.getString("bucketConfigurationId"),
      container.optBoolean("isCurrent", false),
      container.optBoolean("useInfrequentAccess", true),
      container.optLong("infrequentAccessThreshold", DEFAULT_INFREQUENT_ACCESS_THRESHOLD),
      container.optString("volumePrefix", "")
    );
  }

  /**
   * Changes a value used by equals and hashCode, so a descriptor held as a hash key or set member
   * has to be removed before the change and added back afterwards.
   */
  public void setVolumeId(String volumeId) {
    mVolumeId = volumeId;
  }

  @Override
  public String toString(){
    return toContainer().toJsonString();
  }

  public boolean isCurrent() {
    return mIsCurrent;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    S3StoreDescriptor that = (S3StoreDescriptor) o;

    if (mIsCurrent != that.mIsCurrent) return false;
    if (mUseInfrequentAccess != that.mUseInfrequentAccess) return false;
    if (mInfrequentAccessThreshold != that.mInfrequentAccessThreshold) return false;
    if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
    if (mVolumePrefix != null ? !mVolumePrefix.equals(that.mVolumePrefix) : that.mVolumePrefix != null) return false;
    if (mVolumeId != null ? !mVolumeId.equals(that.mVolumeId) : that.mVolumeId != null) return false;
    return mBucketConfigurationId != null ? mBucketConfigurationId.equals(that.mBucketConfigurationId) : that.mBucketConfigurationId == null;
  }

  @Override
  public int hashCode() {
    int result = mName != null ? mName.hashCode() : 0;
    result = 31 * result + (mIsCurrent ? 1 : 0);
    result = 31 * result + (mUseInfrequentAccess ? 1 : 0);
    // Folds the long's high and low halves into an int; for 65536 the high half is zero, so it
    // contributes 65536.
    result = 31 * result + (int) (mInfrequentAccessThreshold ^ (mInfrequentAccessThreshold >>> 32));
    result = 31 * result + (mVolumePrefix != null ? mVolumePrefix.hashCode() : 0);
    result = 31 * result + (mVolumeId != null ? mVolumeId.hashCode() : 0);
    result = 31 * result + (mBucketConfigurationId != null ? mBucketConfigurationId.hashCode() : 0);
    return result;
  }

  /**
   * Mutates this instance instead of copying it, and returns it so the call can be chained; like
   * setVolumeId, it changes the hash code.
   */
  public S3StoreDescriptor removeIsCurrent() {
    mIsCurrent = false;
    return this;
  }
}
