/*
 * Wraps another BodyContentEncoder and changes only content-provider bodies. Plain or HTML bodies
 * go straight to the wrapped encoder. A content-provider body is read fully into memory, passed
 * through the ZimbraSpecificPartStripper, and handed on as a new SimpleContentProvider over the
 * resulting bytes. The wrapped encoder is supplied per instance through assisted injection, while
 * the stripper comes from the injector.
 */
package com.jalretia.mobile.v2.as.encoders.commons.devices.ios;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.engine.actions.remote.SimpleContentProvider;
import com.jalretia.mobile.v2.engine.mime.ZimbraSpecificPartStripper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class IosBodyContentEncoder implements BodyContentEncoder
{
  private final ZimbraSpecificPartStripper mZimbraSpecificPartStripper;
  private final BodyContentEncoder         mBodyContentEncoder;

  @Inject
  public IosBodyContentEncoder(
      ZimbraSpecificPartStripper zimbraSpecificPartStripper,
      @Assisted BodyContentEncoder bodyContentEncoder
  )
  {
    mZimbraSpecificPartStripper = zimbraSpecificPartStripper;
    mBodyContentEncoder = bodyContentEncoder;
  }

  @Override
  public void encodePlainOrHtml(
      AsWriter writer, String data, String preview, final BodyPreference bodyPreference
  )
      throws IOException
  {
    mBodyContentEncoder.encodePlainOrHtml(writer, data, preview, bodyPreference);
  }

  @Override
  public void encodeContentProvider(
      final AsWriter writer, final ContentProvider body,
      final String preview, final BodyPreference bodyPreference
  )
      throws IOException
  {
    // Only the body is replaced; the preview and body preference reach the wrapped encoder
    // unchanged.
    mBodyContentEncoder.encodeContentProvider(writer, trasform(body), preview, bodyPreference);
  }

  private ContentProvider trasform(final ContentProvider body)
      throws IOException
  {
    // The whole body stream is read into a byte array before stripping, so memory use grows with
    // the body size.
    return new SimpleContentProvider(transform(IOUtils.toByteArray(body.getContent())));
  }

  private byte[] transform(byte[] original)
  {
    // 4096 is only the starting capacity; the stream grows as the stripped content is written.
    ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
    try
    {
      mZimbraSpecificPartStripper
          .stripZimbraParts(new ByteArrayInputStream(original))
          .writeTo(out);
    } catch (Exception e)
    {
      // Any exception from stripping or writing is wrapped unchecked, so the caller gets a
      // RuntimeException rather than an IOException.
      throw new RuntimeException(e);
    }
    return out.toByteArray();
  }

  /**
   * Lets tests check which encoder was wrapped.
   */
  @VisibleForTesting
  public BodyContentEncoder getBodyContentEncoder()
  {
    return mBodyContentEncoder;
  }
}
