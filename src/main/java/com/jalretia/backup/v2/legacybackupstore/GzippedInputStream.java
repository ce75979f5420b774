/*
 * Wraps an uncompressed stream and yields gzip data as it is read: a fixed header, then raw
 * deflate output, then a trailer holding the CRC and the length. Each array read fills the
 * caller's buffer through fill_buffer. That method feeds the deflater from the source in 64 KiB
 * chunks and updates the CRC over the uncompressed bytes. It emits the trailer once input has
 * ended and the deflater has been drained.
 */
package com.jalretia.backup.v2.legacybackupstore;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Compresses the wrapped stream on the fly, producing gzip formatted data when read.
 */
public class GzippedInputStream extends InputStream
{
  private final InputStream mInputStream;
  private final Deflater mDeflater;
  private static final int GZIP_MAGIC = 0x8b1f;
  protected CRC32 mCrc = new CRC32();
  private static final int TRAILER_SIZE = 8;
  private static final int HEADER_SIZE = 10;
  /**
   * Written once, at the start of the first read; its length must equal HEADER_SIZE.
   */
  private static final byte[] GZIP_HEADER =
    { (byte) 0x1f, (byte) 0x8b, Deflater.DEFLATED, 0, 0, 0, 0, 0, 0,
      (byte) 0 };
  private final byte[] mDeflaterInputBuffer;
  private boolean mEof;
  private boolean mFinished;
  private boolean mFirst;

  public GzippedInputStream(InputStream inputStream)
  {
    this( inputStream, 3 );
  }

  public GzippedInputStream(InputStream inputStream, int compressionLevel)
  {
    mEof = false;
    mFinished = false;
    mFirst = true;
    mInputStream = inputStream;
    // Setting nowrap to true gives raw deflate output without zlib framing, because this class
    // writes the gzip framing itself.
    mDeflater = new Deflater( compressionLevel, true );
    mCrc.reset();
    mDeflaterInputBuffer = new byte[64 * 1024];
  }

  private int fill_buffer(byte[] b, int off, int len) throws IOException
  {

    if( mFinished )
    {
      return -1;
    }

    // The trailer is copied without checking len, so each read must offer at least TRAILER_SIZE
    // bytes, and the first read at least HEADER_SIZE bytes.
    if( mEof && mDeflater.finished() )
    {
      mFinished = true;
      final byte[] trailerBytes = getTrailer();
      for( int i = 0; i < TRAILER_SIZE; ++i )
      {
        b[off + i] = trailerBytes[i];
      }
      return TRAILER_SIZE;
    }

    final int end = off + len;
    int total_written_bytes = 0;

    if( mFirst )
    {
      mFirst = false;

      for( int headerIndex = 0; headerIndex < HEADER_SIZE; ++headerIndex )
      {
        b[off + headerIndex] = GZIP_HEADER[headerIndex];
      }

      off += HEADER_SIZE;
      total_written_bytes += HEADER_SIZE;
    }

    while( off < end )
    {
      if( mDeflater.needsInput() )
      {
        final int read = mInputStream.read( mDeflaterInputBuffer );
        if( read < 0 )
        {
          mEof = true;
          mDeflater.finish();
        }
        else
        {
          mDeflater.setInput( mDeflaterInputBuffer, 0, read );
          mCrc.update( mDeflaterInputBuffer, 0, read );
        }
      }

      final int free_bytes = end - off;
      final int num_written_bytes = mDeflater.deflate( b, off, free_bytes );

      // When the deflater produces no output, the call ends with whatever it has written, and the
      // next read picks up the loop again.
      if( num_written_bytes == 0 )
        break;

      off += num_written_bytes;
      total_written_bytes += num_written_bytes;
    }

    return total_written_bytes;
  }

  private byte[] getTrailer() throws IOException
  {
    final ByteBuf buffer = Unpooled.buffer( TRAILER_SIZE ).order(
      ByteOrder.LITTLE_ENDIAN );
    buffer.writeInt( (int) mCrc.getValue() );
    // The input length is stored modulo 2^32; for example, 5,000,000,000 bytes becomes
    // 705,032,704.
    buffer.writeInt( (int) mDeflater.getBytesRead() );
    return buffer.array();
  }

  @Override
  public int read() throws IOException
  {
    throw new RuntimeException();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    return fill_buffer( b, off, len );
  }

  @Override
  public int read(byte[] b) throws IOException
  {
    return fill_buffer( b, 0, b.length );
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      mInputStream.close();
    }
    finally
    {
      // Placed in finally so the deflater's native memory is released even if closing the source
      // fails.
      mDeflater.end();
    }
  }

}
