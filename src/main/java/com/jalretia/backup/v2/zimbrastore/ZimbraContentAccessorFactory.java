/*
 * Hands out a ZimbraContentAccessor only when a mailbox blob exists and has a digest. Otherwise,
 * including when reading the digest throws IOException, it returns an empty Optional; the metadata
 * state is not used.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.io.IOException;

import org.openzal.zal.MailboxBlob;

public class ZimbraContentAccessorFactory implements ContentAccessorFactory
{
  private final MailboxBlob mMailboxBlob;

  public ZimbraContentAccessorFactory(MailboxBlob mailboxBlob)
  {
    mMailboxBlob = mailboxBlob;
  }

  @Override
  public Optional<ContentAccessor> get(MetadataState state)
  {
    try {
      if (mMailboxBlob != null && mMailboxBlob.getDigest() != null)
      {
        return new Optional<>(new ZimbraContentAccessor(mMailboxBlob));
      }
    } catch (IOException e) {
    }
    return new Optional<>();
  }
}
