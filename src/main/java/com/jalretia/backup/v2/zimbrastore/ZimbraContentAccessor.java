/*
 * Reads a blob's digest and content through a mailbox blob. An IOException while reading the
 * digest is treated as no digest. An IOException while opening the stream is reported as
 * BlobNotFoundException with the blob's file path, mailbox id and item id.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.lib.Error.BlobNotFoundException;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MailboxBlob;

public class ZimbraContentAccessor implements ContentAccessor
{
  @NotNull
  private final MailboxBlob mMailboxBlob;

  public ZimbraContentAccessor(@NotNull MailboxBlob mailboxBlob)
  {
    mMailboxBlob = mailboxBlob;
  }

  @Override
  public boolean hasDigest()
  {
    try
    {
      return mMailboxBlob.getDigest() != null;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  @Override
  public String getDigest()
          throws Exception
  {
    // Unlike hasDigest, an IOException here propagates to the caller.
    return mMailboxBlob.getDigest();
  }

  @Override
  public InputStream getDigestContent()
          throws Exception
  {
    try
    {
      return mMailboxBlob.getInputStream();
    }
    catch (IOException e)
    {
      throw new BlobNotFoundException(
        mMailboxBlob.getLocalBlob().getFile().getPath(),
        mMailboxBlob.getMailbox().getId(),
        mMailboxBlob.getItemId()
      );
    }
  }
}
