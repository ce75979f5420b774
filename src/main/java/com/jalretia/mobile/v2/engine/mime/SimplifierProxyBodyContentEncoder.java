/*
 * Wraps another BodyContentEncoder and passes plain or HTML bodies through unchanged.
 * Content-provider bodies are rewritten first: their raw MIME goes through
 * MimeSimplifierWithFallback.fixRawMime, and the resulting byte stream is wrapped in a
 * ContentProvider before it is handed to the wrapped encoder. The wrapped encoder is supplied for
 * each instance through assisted injection, while the injector provides the simplifier.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimplifierProxyBodyContentEncoder implements BodyContentEncoder
{

  private final BodyContentEncoder                mProxied;
  private final MimeSimplifierWithFallback        mMimeSimplifierWithFallback;

  @Inject
  public SimplifierProxyBodyContentEncoder(
      MimeSimplifierWithFallback mimeSimplifierWithFallback,
      @Assisted BodyContentEncoder proxied
  )
  {
    mMimeSimplifierWithFallback = mimeSimplifierWithFallback;
    mProxied = proxied;
  }

  public BodyContentEncoder getBodyContentEncoder()
  {
    return mProxied;
  }

  /**
   * Exposes the simplified bytes as a ContentProvider. The size is measured once, right after a
   * reset, so it counts the bytes from the stream's mark to the end. Every getContent call resets
   * and returns the same stream object, so each reader starts from the beginning but all readers
   * share one position.
   */
  private static class SimplifiedContentProvider implements ContentProvider
  {
    private final ByteArrayInputStream mByteArrayInputStream;
    private final int                  mSize;

    SimplifiedContentProvider(ByteArrayInputStream byteArrayInputStream)
    {
      mByteArrayInputStream = byteArrayInputStream;
      mByteArrayInputStream.reset();
      mSize = mByteArrayInputStream.available();

    }

    @Override
    public long getContentSize()
    {
      return mSize;
    }

    @Override
    public InputStream getContent()
    {
      mByteArrayInputStream.reset();
      return mByteArrayInputStream;
    }
  }

  @Override
  public void encodePlainOrHtml(AsWriter writer, String data, String preview, BodyPreference bodyPreference) throws IOException
  {
    mProxied.encodePlainOrHtml(writer, data, preview, bodyPreference);
  }

  @Override
  public void encodeContentProvider(AsWriter writer, ContentProvider body, String preview, BodyPreference bodyPreference) throws IOException
  {
    // The body is fully simplified into memory before the proxied encoder sees it. The preview and
    // body preference are forwarded untouched.
    mProxied.encodeContentProvider(writer, new SimplifiedContentProvider(mMimeSimplifierWithFallback.fixRawMime(body)), preview, bodyPreference);
  }


}
