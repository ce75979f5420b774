/*
 * Wraps an AmazonS3Client bound to one bucket name, so every object operation targets that bucket.
 * It covers availability and bucket-creation checks, single and batched deletes, prefix listings
 * returned as key iterators, simple and multipart uploads, copy and move, and emptying a bucket
 * through paged listings. A multipart upload needs this order: initiateMultipartUpload, then
 * uploadPart for each part with the returned upload id, then completeMultipartUpload with the
 * collected part ETags, or abortMultipartUpload to drop it. Equality depends on the client and the
 * bucket name.
 */
package com.jalretia.s3;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.model.VersionListing;
import com.jalretia.lib.log.ZELog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;

public class S3Client
{

  /**
   * Maximum number of keys sent in one multi-object delete request by delete(Iterator).
   */
  private final static int DELETE_REQUEST_SIZE = 500;

  private final AmazonS3Client mClient;
  private final String         mBucketName;

  public S3Client(
    AmazonS3Client client,
    String bucketName
  )
  {
    mClient = client;
    mBucketName = bucketName;
  }

  /**
   * Lists all buckets visible to the client's credentials and looks for this name; any exception
   * is logged and yields false instead of propagating.
   */
  public boolean checkAvailability()
  {
    try
    {
      final List<Bucket> buckets = mClient.listBuckets();
      for( Bucket bucket : buckets )
      {
        if( bucket.getName().equals(mBucketName) )
        {
          return true;
        }
      }
    }
    catch (Exception ex)
    {
      ZELog.core.warn(Utils.exceptionToString(ex));
    }

    return false;
  }

  public S3Object get(String key)
  {
    return mClient.getObject(mBucketName, key);
  }

  public ObjectMetadata getMetadata(String key)
  {
    return mClient.getObjectMetadata(mBucketName, key);
  }

  public void delete(Iterator<String> keyIterator) throws AmazonS3Exception
  {
    final DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(mBucketName);
    final ArrayList<DeleteObjectsRequest.KeyVersion> deleteObjectsRequestKeys = new ArrayList<>();
    // Keys are flushed every 500, so 1234 keys give requests of 500, 500 and 234; an empty
    // iterator sends no request.
    while(keyIterator.hasNext())
    {
      deleteObjectsRequestKeys.add(new DeleteObjectsRequest.KeyVersion(keyIterator.next()));
      if( deleteObjectsRequestKeys.size() >= DELETE_REQUEST_SIZE )
      {
        deleteObjectsRequest.setKeys(deleteObjectsRequestKeys);
        mClient.deleteObjects(deleteObjectsRequest);
        // Clearing the list after the request is sent starts the next batch.
        deleteObjectsRequestKeys.clear();
      }
    }

    if( !deleteObjectsRequestKeys.isEmpty() )
    {
      deleteObjectsRequest.setKeys(deleteObjectsRequestKeys);
      mClient.deleteObjects(deleteObjectsRequest);
    }
  }

  public void delete(String key) throws AmazonS3Exception
  {
    try
    {
      mClient.deleteObject(mBucketName, key);
    }
    catch (AmazonS3Exception ex)
    {
      // A missing object (404) is ignored
      if( ex.getStatusCode() != 404 )
      {
        throw ex;
      }
    }
  }

  /**
   * Lists all the keys and sub keys under the given key prefix,
   * without stopping at the "/" delimiter.
   *
   * @param key The key prefix where to search for objects
   * @return iterator over the keys found
   *
   */
  public Iterator<String> getKeysWithPrefixIncludeAllSubKeys(String key)
  {
    return getKeysWithPrefix(key, true);
  }

  public Iterator<String> getKeysWithPrefix(String key)
  {
    return getKeysWithPrefix(key, false);
  }

  private Iterator<String> getKeysWithPrefix(String key, boolean deep)
  {
    final ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
    listObjectsRequest.setBucketName(mBucketName);
    // Listing starts after the marker, which equals the prefix, so an object whose key is exactly
    // the prefix is not returned: prefix "a/" skips the key "a/" but lists "a/b".
    listObjectsRequest.setMarker(key);
    listObjectsRequest.setPrefix(key);

    // Without deep, the "/" delimiter limits the listing to one level below the prefix: with
    // prefix "a/", the key "a/b/c" is grouped under "a/b/" rather than listed as an object.
    if( !deep )
    {
      listObjectsRequest.setDelimiter("/");
    }

    // Paging through the listing is left to S3ObjectListingIterator.
    return new S3ObjectListingIterator(mClient, listObjectsRequest);
  }

  public PutObjectResult upload(
    @NotNull String key,
    @NotNull InputStream inputStream,
    @NotNull ObjectMetadata metadata
  )
  {
    // The storage class defaults to Standard.
    return upload(key, inputStream, metadata, StorageClass.Standard);
  }

  public PutObjectResult upload(
    @NotNull String key,
    @NotNull InputStream inputStream,
    @NotNull ObjectMetadata metadata,
    @NotNull StorageClass storageClass
  )
  {
    final PutObjectRequest putObjectRequest = new PutObjectRequest(mBucketName, key, inputStream, metadata);
    putObjectRequest.setStorageClass(storageClass);
    return mClient.putObject(putObjectRequest);
  }

  /**
   * Copy a given file to selected path and return files size
   *
   * @param src the source path
   * @param dst the destination path
   * @return the file size
   */
  public long copy(String src, String dst)
  {
    // Copy the file
    mClient.copyObject(mBucketName, src, mBucketName, dst);
    // A second request reads the copy's metadata, so the returned length is that of the
    // destination object.
    final ObjectMetadata dstObjectMetadata = mClient.getObjectMetadata(mBucketName, dst);
    return dstObjectMetadata.getContentLength();
  }

  public void move(String src, String dst)
  {
    // Copy runs first, so if it throws the delete is skipped and the source stays; a 404 on delete
    // is ignored, as in delete(String).
    copy(src, dst);
    delete(src);
  }

  public boolean checkExists(@NotNull String key) throws AmazonS3Exception
  {
    // The full object is fetched, not just its metadata; the finally block closes its stream, and
    // closeQuietly accepts the null left behind when getObject throws.
    S3Object object = null;
    try
    {
      // If return a object
      object = mClient.getObject(mBucketName, key);
      return object.getKey().equals(key);
    }
    catch (AmazonS3Exception ex)
    {
      // If return NotFound
      if (ex.getStatusCode() == 404)
      {
        return false;
      }
      // Otherwise an error occurred
      throw ex;
    }
    finally
    {
      IOUtils.closeQuietly(object);
    }
  }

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
    S3Client that = (S3Client) o;
    // The client is compared with its own equals, so two wrappers match when they hold equal
    // clients and the same bucket name.
    if (mClient != null ? !mClient.equals(that.mClient) : that.mClient != null)
    {
      return false;
    }
    return mBucketName != null ? mBucketName.equals(that.mBucketName) : that.mBucketName == null;
  }

  @Override
  public int hashCode()
  {
    int result = mClient != null ? mClient.hashCode() : 0;
    result = 31 * result + (mBucketName != null ? mBucketName.hashCode() : 0);
    return result;
  }

  /**
   * Verify if bucket exists and try to create a new one if not found
   */
  public void createBucket()
  {
    // The listing covers all buckets visible to the credentials; createBucket runs only when none
    // has this name, and errors from either call propagate.
    final List<Bucket> buckets = mClient.listBuckets();
    for( Bucket bucket: buckets )
    {
      if( bucket.getName().equals(mBucketName) )
      {
        return;
      }
    }

    mClient.createBucket(mBucketName);
  }

  public void emptyBucket()
  {
    emptyBucket(null);
  }

  public void emptyBucket(final String prefix)
  {
    emptyBucket(prefix, false);
  }

  public void emptyBucket(
    final String prefix,
    boolean includeVersioning
  )
  {
    // A null prefix lists the whole bucket; each page is walked, and the next one is fetched while
    // the listing is truncated.
    ObjectListing objectListing = mClient.listObjects(mBucketName, prefix);
    while(true)
    {
      for( S3ObjectSummary objectSummary : objectListing.getObjectSummaries() )
      {
        // An object whose key equals the prefix itself, such as the key "logs/" when the prefix is
        // "logs/", is kept.
        if( !objectSummary.getKey().equals(prefix) )
        {
          mClient.deleteObject(mBucketName, objectSummary.getKey());
        }
      }
      if( objectListing.isTruncated() )
      {
        objectListing = mClient.listNextBatchOfObjects(objectListing);
      }
      else
      {
        break;
      }
    }

    if( includeVersioning )
    {
      // Each listed version is deleted by key and version id, paging the same way as the object
      // loop.
      VersionListing versionListing = mClient.listVersions(new ListVersionsRequest().withBucketName(mBucketName));
      while(true)
      {
        for (S3VersionSummary vs : versionListing.getVersionSummaries())
        {
          mClient.deleteVersion(mBucketName, vs.getKey(), vs.getVersionId());
        }

        if( versionListing.isTruncated() )
        {
          versionListing = mClient.listNextBatchOfVersions(versionListing);
        }
        else
        {
          break;
        }
      }
    }
  }

  public InitiateMultipartUploadResult initiateMultipartUpload(
    final String key,
    final boolean useInfrequentAccess
  )
  {
    final InitiateMultipartUploadRequest initiateMultipartUploadRequest =
      new InitiateMultipartUploadRequest(mBucketName, key);

    // Without infrequent access the request sets no storage class, so the service default applies.
    if (useInfrequentAccess)
    {
      initiateMultipartUploadRequest.setStorageClass(StorageClass.StandardInfrequentAccess);
    }

    return mClient.initiateMultipartUpload(initiateMultipartUploadRequest);
  }

  public void abortMultipartUpload(String key, String mMultipartId)
  {
    final AbortMultipartUploadRequest abortMultipartUploadRequest =
      new AbortMultipartUploadRequest(mBucketName, key, mMultipartId);
    mClient.abortMultipartUpload(abortMultipartUploadRequest);
  }

  /**
   * Takes the upload id returned by initiateMultipartUpload; partSize tells the service how many
   * bytes to take from the stream, and the ETag in the result must be kept for
   * completeMultipartUpload.
   */
  public UploadPartResult uploadPart(
    final String key,
    final String multipartId,
    final int partNum,
    final long partSize,
    final InputStream inputStream
  )
  {
    final UploadPartRequest uploadPartRequest = new UploadPartRequest();
    uploadPartRequest.setBucketName(mBucketName);
    uploadPartRequest.setKey(key);
    uploadPartRequest.setUploadId(multipartId);
    uploadPartRequest.setPartNumber(partNum);
    uploadPartRequest.setInputStream(inputStream);
    uploadPartRequest.setPartSize(partSize);
    return mClient.uploadPart(uploadPartRequest);
  }

  public String getBucketName()
  {
    return mBucketName;
  }

  public void completeMultipartUpload(
    final String key,
    final String multipartId,
    final List<PartETag> mPartETags
  )
  {
    // Completes the upload named by multipartId from the given part ETags, after which the object
    // appears under key.
    final CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest();
    compRequest.setUploadId(multipartId);
    compRequest.setKey(key);
    compRequest.setBucketName(mBucketName);
    compRequest.setPartETags(mPartETags);
    mClient.completeMultipartUpload(compRequest);
  }

}
