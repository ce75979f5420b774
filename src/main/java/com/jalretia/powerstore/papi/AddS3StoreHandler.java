/*
 * PAPI handler that registers an S3 store on the local server. It first settles on a bucket
 * configuration: either it looks one up in the global config by UUID, or it builds one from
 * request parameters and adds it to the global list. It then builds an S3StoreDescriptor that
 * points at that configuration's UUID and appends it to the local server's config.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.s3.S3StoreDescriptor;

import org.openzal.zal.Provisioning;

public class AddS3StoreHandler extends ZEPAPIHandler
{
  /**
   * Resolved once at construction for the local server, so stores are added to the server this
   * handler runs on.
   */
  private final ServerConfig  mServerConfig;
  private final GlobalConfig  mGlobalConfig;

  @Inject
  public AddS3StoreHandler(
    final Provisioning provisioning,
    final ConfigProvider configProvider
  )
  {
    mServerConfig = configProvider.getServerConfig(provisioning.getLocalServer());
    mGlobalConfig = configProvider.getGlobalConfig();
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    S3BucketConfiguration bucketConfiguration = null;

    // An explicit bucketConfigurationId takes precedence; region, url and key parameters are then
    // not read.
    if( context.containsParameter("bucketConfigurationId") )
    {
      bucketConfiguration = getS3Credentials(context.getParameter("bucketConfigurationId"));
    }
    else
    {
      /*
        Bucket is not already present: create the new one and add it to the list
        (if it doesn't already exist)
      */

      bucketConfiguration = buildS3Credentials(context);

      // addElement returning false means an equal configuration is already stored; the loop swaps
      // in that stored instance so the store below refers to its UUID rather than the new
      // object's. If several stored entries are equal, the last one wins because the loop does not
      // break.
      if( !Attribute.s3BucketConfigurations.addElement(mGlobalConfig,bucketConfiguration) )
      {
        /*
          Bucket configuration already present: pick up the existing one from the global config.
        */
        for( S3BucketConfiguration existingBucketConfiguration : mGlobalConfig.getS3BucketConfigurations() )
        {
          if( bucketConfiguration.equals(existingBucketConfiguration) )
          {
            bucketConfiguration = existingBucketConfiguration;
          }
        }
      }
    }

    // Defaults: useInfrequentAccess false, infrequentAccessThreshold 65536 and serverPrefix empty;
    // the second and fourth arguments are fixed at an empty string and false.
    S3StoreDescriptor s3Store = new S3StoreDescriptor(
      context.getParameter("name"),
      "",
      bucketConfiguration.getUuid(),
      false,
      context.getBoolean("useInfrequentAccess",false),
      context.getLong("infrequentAccessThreshold",65536L),
      context.getParameter("serverPrefix","")
    );

    Attribute.s3Stores.addElement(mServerConfig,s3Store);

    return response.setOk();
  }

  /**
   * Region takes precedence over url: with both region and url present, only the region branch
   * runs and the url is not read. The url branch defaults a missing access key, secret or bucket
   * name to an empty string, while the region branch reads them without defaults.
   */
  private S3BucketConfiguration buildS3Credentials(final ZEPAPIContext context)
    throws ZxError
  {
    S3BucketConfiguration s3BucketConfiguration = null;
    /*
      Build a new bucket configuration from the request parameters
    */
    if( context.containsParameter("region") )
    {
      /* Set account from region */
      s3BucketConfiguration = new S3BucketConfiguration(
        null,
        context.getParameter("accessKey"),
        context.getParameter("secret"),
        context.getParameter("bucketName"),
        context.getParameter("prefix",""),
        S3FS.Protocol.HTTPS,
        context.getParameter("region"),
        null
      );
    }
    else if( context.containsParameter("url") )
    {
      /* Set account from url */
      s3BucketConfiguration = new S3BucketConfiguration(
        null,
        context.getParameter("accessKey",""),
        context.getParameter("secret",""),
        context.getParameter("bucketName",""),
        context.getParameter("prefix",""),
        S3FS.Protocol.HTTPS,
        null,
        context.getParameter("url")
      );
    }

    // Neither region nor url was supplied, so no configuration could be built.
    if( s3BucketConfiguration == null )
    {
      throw new ZxError(ErrorCode.INVALID_CREDENTIALS);
    }

    return s3BucketConfiguration;
  }

  /**
   * Linear search over the global bucket configurations, comparing UUIDs with equals; the first
   * match is returned.
   */
  private S3BucketConfiguration getS3Credentials(final String bucketConfigurationId)
    throws ZxError
  {
    for( S3BucketConfiguration bucketConfiguration : mGlobalConfig.getS3BucketConfigurations() )
    {
      if( bucketConfiguration.getUuid().equals(bucketConfigurationId) )
      {
        return bucketConfiguration;
      }
    }

    throw new ZxError(ErrorCode.INVALID_CREDENTIALS);
  }


}
