/*
 * A pass-through writer that feeds each written buffer into two MessageDigests before delegating
 * the write. The digests of the whole written stream can then be read as file-system-safe Base64
 * strings. Only sequential writing is supported: truncate and seek throw.
 */
package com.jalretia.lib.vfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;

import io.netty.buffer.ByteBuf;

import java.security.MessageDigest;

import org.openzal.zal.Utils;

public class FileStreamWriterDigestCalculator implements FileStreamWriter
{
  private final FileStreamWriter mFileStreamWriter;
  private final MessageDigest mMessageDigest;
  private final MessageDigest mLegacyMessageDigest;

  public FileStreamWriterDigestCalculator(FileStreamWriter fileStreamWriter, MessageDigest messageDigest, MessageDigest legacyMessageDigest)
  {
    mFileStreamWriter = fileStreamWriter;
    mMessageDigest = messageDigest;
    mLegacyMessageDigest = legacyMessageDigest;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer)
  {
    mMessageDigest.update(buffer.nioBuffer());
    // Moves the reader index back to its mark, so the second digest and the wrapped writer both
    // see the same readable bytes.
    buffer.resetReaderIndex();
    mLegacyMessageDigest.update(buffer.nioBuffer());
    buffer.resetReaderIndex();
    // The wrapped write starts only after both digests have been updated.
    return mFileStreamWriter.write(buffer);
  }

  @Override
  public Future<Null, VfsError> truncate(long length)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<Null, VfsError> seek(long offset)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<IoStats, VfsError> close()
  {
    return mFileStreamWriter.close();
  }

  public String digest()
  {
    // MessageDigest.digest() resets the digest, so call this once, after the last write. A second
    // call returns the digest of no data.
    return Utils.encodeFSSafeBase64(mMessageDigest.digest());
  }

  public String legacyDigest()
  {
    return Utils.encodeFSSafeBase64(mLegacyMessageDigest.digest());
  }
}
