/*
 * Holds the connection settings of one S3 bucket as a serializable value and converts them to and
 * from a Container. Every string argument is normalized so that null becomes the empty string, and
 * an empty uuid is replaced by a random one at construction. That replacement sets a one-shot flag
 * that updateUuid reports and clears, so the caller learns that the generated uuid still has to be
 * stored. Equality and hashing compare the connection fields only, never the uuid.
 */
package com.jalretia.s3;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.vfs.s3.S3FS;

import java.io.Serializable;
import java.util.UUID;

public class S3BucketConfiguration implements Serializable
{
  /**
   * Set only when the constructor generated the uuid, and cleared by the first updateUuid call.
   */
  private       boolean         mUpdateUuid;
  private       String          mUuid;
  private final String          mAccessKey;
  private final String          mSecret;
  private final String          mBucketName;
  private final String          mDestinationPath;
  private final S3FS.Protocol   mProtocol;
  private final String          mRegion;
  private final String          mUrl;

  public S3BucketConfiguration(
    String uuid,
    String accessKey,
    String secret,
    String bucketName,
    String destinationPath,
    S3FS.Protocol protocol,
    String region,
    String url
  )
  {
    mUuid = (uuid == null) ? "" : uuid;
    mAccessKey = (accessKey == null) ? "" : accessKey;
    mSecret = (secret == null) ? "" : secret;
    mBucketName = (bucketName == null) ? "" : bucketName;
    mDestinationPath = (destinationPath == null) ? "" : destinationPath;
    mProtocol = protocol;
    mRegion = (region == null) ? "" : region;
    mUrl = (url == null) ? "" : url;
    mUpdateUuid = false;

    // A null or empty uuid argument arrives here as "" and gets a random UUID, as happens with
    // fromContainer on a container without a "uuid" key.
    if( mUuid == null || mUuid.isEmpty() )
    {
      mUuid = UUID.randomUUID().toString();
      mUpdateUuid = true;
    }
  }

  public String getUuid()
  {
    return mUuid;
  }

  /**
   * True when an endpoint URL was given; a null url was stored as "", so this never dereferences
   * null.
   */
  public boolean isCustomS3()
  {
    return !mUrl.isEmpty();
  }

  public String getAccessKey()
  {
    return this.mAccessKey;
  }

  public String getSecret()
  {
    return this.mSecret;
  }

  public String getBucketName()
  {
    return this.mBucketName;
  }

  public String getUrl()
  {
    return this.mUrl;
  }

  public String getDestinationPath()
  {
    return this.mDestinationPath;
  }

  public S3FS.Protocol getProtocol()
  {
    return this.mProtocol;
  }

  public String getRegion()
  {
    return this.mRegion;
  }

  /**
   * Two configurations with the same keys, bucket, path, protocol, region and url are equal even
   * if their uuids differ.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    S3BucketConfiguration that = (S3BucketConfiguration) o;

    if (this.mAccessKey != null ? !this.mAccessKey.equals(that.mAccessKey) : that.mAccessKey != null)
    {
      return false;
    }
    if (this.mSecret != null ? !this.mSecret.equals(that.mSecret) : that.mSecret != null)
    {
      return false;
    }
    if (this.mBucketName != null ? !this.mBucketName.equals(that.mBucketName) : that.mBucketName != null)
    {
      return false;
    }
    if (this.mDestinationPath != null ? !this.mDestinationPath.equals(that.mDestinationPath) : that.mDestinationPath != null)
    {
      return false;
    }
    if (this.mProtocol != that.mProtocol)
    {
      return false;
    }
    if (this.mRegion != null ? !this.mRegion.equals(that.mRegion) : that.mRegion != null)
    {
      return false;
    }
    return this.mUrl != null ? this.mUrl.equals(that.mUrl) : that.mUrl == null;
  }

  @Override
  public int hashCode()
  {
    // Uses the same seven fields as equals, so equal objects hash alike; the uuid is left out.
    int result = this.mAccessKey != null ? this.mAccessKey.hashCode() : 0;
    result = 31 * result + (this.mSecret != null ? this.mSecret.hashCode() : 0);
    result = 31 * result + (this.mBucketName != null ? this.mBucketName.hashCode() : 0);
    result = 31 * result + (this.mDestinationPath != null ? this.mDestinationPath.hashCode() : 0);
    result = 31 * result + (this.mProtocol != null ? this.mProtocol.hashCode() : 0);
    result = 31 * result + (this.mRegion != null ? this.mRegion.hashCode() : 0);
    result = 31 * result + (this.mUrl != null ? this.mUrl.hashCode() : 0);
    return result;
  }

  public static S3BucketConfiguration fromContainer(Container bucketConfig)
  {
    // url, region, destinationPath and uuid are optional and default to the empty string, while
    // accessKey, secret and bucketName are read with getString.
    final String url = bucketConfig.optString("url", "");
    final String accessKey = bucketConfig.getString("accessKey");
    final String secret = bucketConfig.getString("secret");
    final String bucketName = bucketConfig.getString("bucketName");
    final S3FS.Protocol protocol;
    if (bucketConfig.has("protocol"))
    {
      // The stored name is upper-cased before valueOf, so "https" maps to HTTPS; a name that
      // matches no constant makes valueOf throw IllegalArgumentException.
      protocol = S3FS.Protocol.valueOf(bucketConfig.getString("protocol").toUpperCase());
    }
    else
    {
      // A container without a protocol key gets HTTPS.
      protocol = S3FS.Protocol.HTTPS;
    }
    final String region = bucketConfig.optString("region", "");
    final String destinationPath = bucketConfig.optString("destinationPath", "");
    final String uuid = bucketConfig.optString("uuid", "");

    return new S3BucketConfiguration(uuid, accessKey, secret, bucketName, destinationPath, protocol, region, url);
  }

  /**
   * Writes all eight keys, including a generated uuid, so reading the result back with
   * fromContainer gives an equal configuration with the same uuid and no pending uuid update.
   */
  public Container toContainer()
  {
    final Container s3Bucket = new ContainerImpl();
    s3Bucket.putString("url", this.mUrl);
    s3Bucket.putString("accessKey", this.mAccessKey);
    s3Bucket.putString("secret", this.mSecret);
    s3Bucket.putString("bucketName", this.mBucketName);
    s3Bucket.putString("protocol", this.mProtocol.name());
    s3Bucket.putString("region", this.mRegion);
    s3Bucket.putString("destinationPath", this.mDestinationPath);
    s3Bucket.putString("uuid", this.mUuid);
    return s3Bucket;
  }

  @Override
  public String toString()
  {
    return this.toContainer().toJsonString();
  }

  /**
   * Returns true at most once per instance, and only when the uuid was generated; every later call
   * returns false.
   */
  public boolean updateUuid()
  {
    if( mUpdateUuid )
    {
      mUpdateUuid = false;
      return true;
    }

    return false;
  }
}
