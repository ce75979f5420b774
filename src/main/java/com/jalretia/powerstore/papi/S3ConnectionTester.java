/*
 * Tests whether an S3 bucket is reachable by writing a small object with a random name at the
 * bucket root, reading it back and removing it. The bucket comes either from a "bucket" parameter,
 * parsed as a single bucket configuration, or from a "bucketId" looked up among the global bucket
 * configurations. When both are given and the id matches, the looked-up configuration wins. Any
 * exception during the round trip is returned as an encoded error response, and both streams are
 * closed quietly in finally.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.s3.S3FS;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.s3.S3FSFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import org.openzal.zal.Provisioning;

public class S3ConnectionTester
  extends ZEPAPIHandler
{
  private final S3FSFactory   mS3FSFactory;
  private final Provisioning  mProvisioning;
  private final GlobalConfig  mGlobalConfig;

  @Inject
  public S3ConnectionTester(
    S3FSFactory s3FSFactory,
    Provisioning provisioning,
    ConfigProvider configProvider
  )
  {
    mS3FSFactory = s3FSFactory;
    mProvisioning = provisioning;
    mGlobalConfig = configProvider.getGlobalConfig();
  }

  /**
   * Declares that this handler needs the module enabled.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp           = new ZEPAPIResponse();
    S3BucketConfiguration s3BucketConfiguration = null;

    if(context.getParameter("bucket", null) != null)
    {
      s3BucketConfiguration = (S3BucketConfiguration) Attribute.s3BucketConfigurations.valueFromStringForSingleElement(context.getParameter("bucket"));
    }

    // If bucketId matches no uuid, whatever was parsed from "bucket" is kept. The loop does not
    // break, so with duplicate uuids the last match wins.
    if(context.getParameter("bucketId", null) != null)
    {
      for(S3BucketConfiguration credential : mGlobalConfig.getS3BucketConfigurations())
      {
        if(credential.getUuid().equals(context.getParameter("bucketId")))
        {
          s3BucketConfiguration = credential;
        }
      }
    }

    // This is reached with neither parameter, or with an unmatched bucketId alone. It is thrown
    // outside the try, so it is not turned into an encoded error response.
    if(s3BucketConfiguration == null)
    {
      throw new RuntimeException("No credentials provided for testing.");
    }

    FileStreamWriter     fileStreamWriter     = null;
    FileStreamReader     fileStreamReader     = null;

    try
    {
      String     serverId       = mProvisioning.getLocalServer().getId();
      // The random UUID suffix keeps concurrent tests from writing to the same object name.
      String     fileName       = "test_connection_" + UUID.randomUUID().toString();
      S3FS       s3FS           = mS3FSFactory.createIgnoreCache(s3BucketConfiguration);
      File       testFile       = s3FS.getRoot().resolveFile(fileName);

      fileStreamWriter = testFile.openWriterStream();
      // The payload is the local server id. Each step blocks on syncAndGet, so a failure surfaces
      // as an exception caught below instead of being lost asynchronously.
      fileStreamWriter.write(Unpooled.wrappedBuffer(serverId.getBytes())).syncAndGet();
      fileStreamWriter.close().syncAndGet();

      fileStreamReader = testFile.openReaderStream();

      // The buffer is sized to the payload. The bytes read are not compared with the server id, so
      // success means the write, read and remove all completed.
      ByteBuf       buffer        = Unpooled.buffer(serverId.getBytes().length);
      fileStreamReader.read(buffer).syncAndGet();
      fileStreamReader.close().syncAndGet();

      testFile.remove().syncAndGet();
    }
    catch (Exception e)
    {
      // The finally block still runs after this return, so any stream left open by the failed step
      // is closed.
      return encodeException(e);
    }
    finally
    {
      // This covers the paths where an exception skipped the explicit close calls above.
      VfsUtils.closeQuietly(fileStreamWriter);
      VfsUtils.closeQuietly(fileStreamReader);
    }

    return resp.setMessage("connection ok").setOk();
  }
}
