/*
 * Downloads a URL into a VFS file and checks the bytes against an expected MD5. downloadFile
 * fetches through download and execute, then streams the body into the destination while a
 * DigestInputStream hashes it. It then asks getExpectedMD5 for a reference value. A mismatch
 * throws, and when no reference can be found the file is accepted unchecked.
 */
package com.jalretia.utils;

import com.jalretia.backport.HttpProxyUtil;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.tools.JarUtils;

public class DownloadHelper
{
  private static final int    HTTP_OK           = 200;
  private static final String JALRETIA_MD5_HEADER = "x-jalretia-md5";
  private static final String AMAZON_MD5_HEADER  = "ETag";

  public File downloadFile(String url,File destination) throws Exception {
    ZELog.core.info("Downloading "+url);
    HttpResponse response = download( url );
    DigestInputStream is = null;
    OutputStream os = null;
    try {
      // An existing destination is removed first, so the copy starts from an empty file.
      if(destination.exists().syncAndGet()) destination.remove().syncAndGet();
      is = new DigestInputStream(response.getEntity().getContent(), MessageDigest.getInstance("MD5"));
      os = destination.openOutputStreamWrapper();
      IOUtils.copy(is, os);
    } finally {
      if (is != null) is.close();
      if (os != null) os.close();
    }
    ZELog.core.info("Downloaded "+destination.getPath());
    // The digest is read after both streams are closed. It covers every byte copied through the
    // DigestInputStream.
    String digest = JarUtils.printableByteArray( is.getMessageDigest().digest() );

    String expectedMd5 = getExpectedMD5( response, url );
    // The comparison ignores case, so a lowercase header value still matches the printable digest.
    // A null expected value skips the check.
    if (expectedMd5 != null && !expectedMd5.equalsIgnoreCase(digest))
    {
      throw new RuntimeException( "Download ("+url+") failed: MD5 mismatch\n expected " + expectedMd5 + "\n actual   " + digest );
    }

    return destination;
  }

  private HttpResponse download(String url) throws Exception {
    HttpGet getMethod = new HttpGet(url);
    CloseableHttpClient httpClient = HttpClients.createDefault();

    HttpResponse response = execute(httpClient, getMethod);

    HttpEntity body = response.getEntity();
    if (body == null)
    {
      throw new RuntimeException( "Unable to download "+url );
    }
    return response;
  }

  @Nullable
  private String getExpectedMD5( HttpResponse httpResponse, String url )
  {
    // Sources are tried in order: the custom MD5 header, then the ETag header with its quotes
    // stripped, then a sibling URL with .md5 appended.
    if( httpResponse.getFirstHeader(JALRETIA_MD5_HEADER) != null )
    {
      return httpResponse.getFirstHeader(JALRETIA_MD5_HEADER).getValue();
    }
    if( httpResponse.getFirstHeader(AMAZON_MD5_HEADER) != null)
    {
      return httpResponse.getFirstHeader(AMAZON_MD5_HEADER).getValue().replaceAll( "\"", "" );
    }
    String expectedMd5 = null;

    try {
      InputStream input = download( url + ".md5" ).getEntity().getContent();
      expectedMd5 = new String( IOUtils.toByteArray( input ) );
      // Keeps at most the first 32 characters, the length of a hex MD5, and uppercases them, so
      // any text after the hash is dropped.
      expectedMd5 = expectedMd5.substring( 0, Math.min( expectedMd5.length(), 32 ) ).toUpperCase();
    } catch (Throwable t)
    {
      // Any failure while fetching or reading the .md5 file leaves no expected value, so the
      // download goes unverified rather than failing.
      expectedMd5 = null;
    }

    return expectedMd5;
  }


  private HttpResponse execute( HttpClient httpClient, HttpGet getMethod ) throws Exception
  {
    // Allows three attempts in all: the first with the default client, then up to two more with a
    // client from HttpProxyUtil.configureProxy.
    int retry = 2;
    while (true)
    {
      try
      {
        HttpResponse response = httpClient.execute( getMethod );
        int responseCode = response.getStatusLine().getStatusCode();

        // A non-200 status is thrown inside the try, so it is retried like a network error. After
        // the last attempt the exception propagates to the caller.
        if (responseCode != HTTP_OK)
        {
          throw new RuntimeException( "Unable to download " + getMethod.getURI() + " (response code " + responseCode + ")" );
        }
        return response;
      } catch (Exception t)
      {
        if ( retry > 0 )
        {
          httpClient = HttpProxyUtil.configureProxy( getMethod );
          retry -= 1;
        } else
        {
          throw t;
        }
      }
    }
  }

}
