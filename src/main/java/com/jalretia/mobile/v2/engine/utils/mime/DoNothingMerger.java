/*
 * Leaves the new message as it is: the mailbox and item id are ignored, and the same newMime
 * instance is returned with no exception raised.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;

public class DoNothingMerger implements MimeMerger
{
  @Override
  public MimeMessage merge(
      Mailbox mailbox,
      Optional<ItemId> messageItemId,
      MimeMessage newMime
  ) throws MimeFixerException
  {
    return newMime;
  }
}
