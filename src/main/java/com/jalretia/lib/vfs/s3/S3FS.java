/*
 * Connects the virtual filesystem to one S3 bucket through an AmazonS3Client wrapped in S3Client,
 * with paths placed under an optional key prefix that becomes the root directory. One constructor
 * targets a custom endpoint URL with path-style access and no TransferManager, the other an AWS
 * region with a TransferManager and infrequent-access settings. Both set a pool of up to 100
 * connections and a retry policy that retries every failure with randomized, capped backoff, and
 * both create the root marker before returning. Directories reach the client and the activity
 * manager through this object, and equality uses prefix, bucket and endpoint.
 */
package com.jalretia.lib.vfs.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.s3.S3Client;

import java.util.Random;

public class S3FS implements ZxVFS
{
   public static final String SEPARATOR = "/";
   /**
    * Upper bound on pooled HTTP connections for this client, shared by all activities that use it.
    */
   private final static int MAX_CONNECTIONS = 100;
   /**
    * Passed to RetryPolicy with the client-configuration override turned off, so this value, not
    * the configuration's, caps retries.
    */
   private static final int MAX_RETRIES = 5;
   protected final S3Client mClient;
   private final String mPrefix;
   private final TransferManager mTransferManager;
   private final ActivityManager mActivityManager;
   /**
    * Serves only as identity in equals and hashCode; the region constructor builds it from region
    * and bucket rather than reading it from the client.
    */
   private final String mEndPoint;

   /**
    * Stored for callers to read; the URL constructor fixes them at 0 and false.
    */
   private final long mInfrequentAccessThreshold;
   private final boolean mUseInfrequentAccess;

   public S3Client getClient()
   {
      return mClient;
   }

   public boolean isTransferManagerAvailable()
   {
      return mTransferManager != null;
   }

   /**
    * Only the region constructor builds one; the URL constructor leaves it null, so callers check
    * isTransferManagerAvailable to avoid this exception.
    */
   public TransferManager getTransferManager()
   {
      if ( mTransferManager == null )
         throw new RuntimeException( "Cannot initialize TransferManager for custom S3 services" );
      return mTransferManager;
   }

   public S3FS( final ActivityManager activityManager,
                final String accessKey,
                final String secret,
                final String bucketName,
                final String url,
                final String prefix )
   {
      this.mInfrequentAccessThreshold = 0;
      this.mUseInfrequentAccess = false;
      mActivityManager = activityManager;
      final AWSCredentials credentials = new BasicAWSCredentials( accessKey, secret );
      mTransferManager = null;
      final ClientConfiguration clientConfiguration =
         new ClientConfiguration().withMaxConnections( MAX_CONNECTIONS )
            .withRetryPolicy( new RetryPolicy( new RetryPolicy.RetryCondition() {
               @Override
               public boolean shouldRetry( final AmazonWebServiceRequest originalRequest,
                                           final AmazonClientException exception,
                                           final int retriesAttempted )
               {
                  // Every exception is judged retryable, so only the attempt limit ends retries.
                  return true;
               }
            }, new RetryDelayPolicy(), MAX_RETRIES, false ) )
            .withTcpKeepAlive( true )
            .withProtocol( url.toLowerCase().startsWith( "https://" ) ?
                             com.amazonaws.Protocol.HTTPS :
                             com.amazonaws.Protocol.HTTP )
            .withSignerOverride( "S3SignerType" );
      // Path-style access puts the bucket in the URL path rather than in the host name; chunked
      // encoding is turned off for uploads.
      final S3ClientOptions clientOptions =
         S3ClientOptions.builder().disableChunkedEncoding().setPathStyleAccess( true ).build();
      final AmazonS3Client amazonS3Client = new AmazonS3Client( credentials, clientConfiguration );
      amazonS3Client.setS3ClientOptions( clientOptions );
      // The raw URL, with the bucket name, serves as identity in equals and hashCode.
      mEndPoint = url;
      amazonS3Client.setEndpoint( mEndPoint );
      mClient = new S3Client( amazonS3Client, bucketName );
      mPrefix = prefix;
      // mPrefix and mClient must be set before this, since getRoot reads the prefix and uploads
      // the root marker through the client; getRoot waits for that upload, so a failure surfaces
      // as a RuntimeException from the constructor.
      getRoot().create();
   }

   public S3FS( final ActivityManager activityManager,
                final String accessKey,
                final String secret,
                final String bucketName,
                final Region region,
                final String prefix,
                final boolean useInfrequentAccess,
                final long infrequentAccessThreshold )
   {
      this.mInfrequentAccessThreshold = infrequentAccessThreshold;
      this.mUseInfrequentAccess = useInfrequentAccess;
      mActivityManager = activityManager;
      mPrefix = prefix;
      final AWSCredentials credentials = new BasicAWSCredentials( accessKey, secret );
      final ClientConfiguration clientConfiguration =
         new ClientConfiguration().withMaxConnections( MAX_CONNECTIONS )
            .withRetryPolicy( new RetryPolicy( new RetryPolicy.RetryCondition() {
               @Override
               public boolean shouldRetry( final AmazonWebServiceRequest originalRequest,
                                           final AmazonClientException exception,
                                           final int retriesAttempted )
               {
                  return true;
               }
            }, new RetryDelayPolicy(), MAX_RETRIES, false ) )
            .withTcpKeepAlive( true );
      final S3ClientOptions clientOptions = S3ClientOptions.builder().setPathStyleAccess( true ).build();
      final AmazonS3Client amazonS3Client = new AmazonS3Client( credentials, clientConfiguration );
      amazonS3Client.setS3ClientOptions( clientOptions );
      amazonS3Client.setRegion( region );
      // Built from the credentials alone, so it uses its own client and not this one's connection
      // and retry settings.
      mTransferManager = new TransferManager( credentials );
      mClient = new S3Client( amazonS3Client, bucketName );
      // Root creation does not read mEndPoint, so assigning it afterwards is enough for equals and
      // hashCode.
      getRoot().create();
      mEndPoint = buildEndPoint( Protocol.HTTPS, region.getName() + ".aws.amazon.com", bucketName );
   }

   private static String buildEndPoint( final Protocol protocol,
                                        final String host,
                                        final String bucketName )
   {
      final StringBuilder sb = new StringBuilder();
      switch ( protocol )
      {
         case HTTP:
            sb.append( "http://" );
            break;
         case HTTPS:
            sb.append( "https://" );
            break;
         default:
            // Reached only if a Protocol constant has no case here.
            throw new RuntimeException();
      }
      sb.append( bucketName );
      sb.append( "." ).append( host );
      return sb.toString();
   }

   @Override
   public S3Directory getRoot()
   {
      try
      {
         final AbsolutePath rootPath;
         // An empty prefix roots paths at the top of the bucket, otherwise the prefix becomes the
         // root path; each call builds a new root object and waits for create, so it blocks the
         // caller, may upload the marker again, and reports failures as RuntimeException.
         if ( mPrefix.isEmpty() )
            rootPath = new RootPath();
         else
            rootPath = new RootPath( mPrefix );
         return new S3Directory( this, rootPath ).create().syncAndGet();
      } catch ( final Exception e )
      {
         throw new RuntimeException( e );
      }
   }

   public ActivityManager getActivityManager()
   {
      return mActivityManager;
   }

   @Override
   public long getAvailableSpace()
   {
      // S3 space is treated as unbounded.
      return Long.MAX_VALUE;
   }

   /**
    * Both capabilities come down to whether the root exists. A VfsError, or a failure to reach the
    * root, means false.
    */
   @Override
   public boolean hasReadCapability()
   {
      try
      {
         return getRoot().exists().syncAndGet();
      }
      catch ( final VfsError vfsError )
      {
         return false;
      }
      catch ( final RuntimeException e )
      {
         // Needed because getRoot reports a failed root creation as a RuntimeException rather than
         // a VfsError.
         return false;
      }
   }

   @Override
   public boolean hasWriteCapability()
   {
      try
      {
         return getRoot().exists().syncAndGet();
      }
      catch ( final VfsError vfsError )
      {
         return false;
      }
      catch ( final RuntimeException e )
      {
         return false;
      }
   }

   public void empty()
   {
      mClient.emptyBucket( mPrefix, false );
   }

   public void createBucket()
   {
      mClient.createBucket();
   }

   public VfsError wrapException( final Throwable ex )
   {
      // Wraps into S3Error, which flags the error as coming from the remote service.
      return new S3Error( ex );
   }

   public String getBucketName()
   {
      return mClient.getBucketName();
   }

   /**
    * Two filesystems are equal when prefix, endpoint and bucket name match. Credentials are not
    * compared.
    */
   @Override
   public boolean equals( final Object o )
   {
      if ( this == o ) return true;
      if ( o == null || getClass() != o.getClass() ) return false;

      final S3FS s3FS = (S3FS) o;

      if ( mPrefix != null ? !mPrefix.equals( s3FS.mPrefix ) : s3FS.mPrefix != null )
         return false;
      if ( getBucketName() != null ? !getBucketName().equals( s3FS.getBucketName() ) : s3FS.getBucketName() != null )
         return false;
      return mEndPoint != null ? mEndPoint.equals( s3FS.mEndPoint ) : s3FS.mEndPoint == null;

   }

   @Override
   public int hashCode()
   {
      // Uses the same three fields as equals, in another order, which still gives equal objects
      // the same hash.
      int result = mPrefix != null ? mPrefix.hashCode() : 0;
      result = 31 * result + ( mEndPoint != null ? mEndPoint.hashCode() : 0 );
      result = 31 * result + ( getBucketName() != null ? getBucketName().hashCode() : 0 );
      return result;
   }

   public boolean useInfrequentAccess()
   {
      return mUseInfrequentAccess;
   }

   public long getInfrequentAccessThreshold()
   {
      return mInfrequentAccessThreshold;
   }

   public enum Protocol
   {
      HTTP, HTTPS
   }

   /**
    * Full-jitter exponential backoff: each delay is drawn uniformly between 0 and min(100 * 2^n,
    * 2000) milliseconds, where n is retriesAttempted.
    */
   private class RetryDelayPolicy implements RetryPolicy.BackoffStrategy
   {
      private final int BASE_DELAY = 100;
      private final int MAX_BACKOFF_IN_MILLISECONDS = 2000;

      /**
       * Each policy instance has its own Random, and each constructor creates its own policy.
       */
      private final Random mRandom;

      private RetryDelayPolicy()
      {
         mRandom = new Random();
      }

      @Override
      public long delayBeforeNextRetry( final AmazonWebServiceRequest originalRequest,
                                        final AmazonClientException exception,
                                        final int retriesAttempted )
      {
         // No delay for a negative attempt count
         if ( retriesAttempted < 0 )
            return 0;

         // n = 0 gives a bound of 100, n = 3 gives 800, and n = 5 gives 3200, capped to 2000; the
         // +1 makes the bound itself reachable because nextInt excludes its argument.
         int delayUpperBound = Math.min( BASE_DELAY * ( 1 << retriesAttempted ), MAX_BACKOFF_IN_MILLISECONDS );
         return mRandom.nextInt( delayUpperBound + 1 );
      }
   }
}
