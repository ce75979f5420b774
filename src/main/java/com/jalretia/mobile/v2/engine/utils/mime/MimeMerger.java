/*
 * Combines a new message with the stored message named by an optional item id in a mailbox,
 * returning the message to send and reporting failure as MimeFixerException.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;

public interface MimeMerger
{
  MimeMessage merge(Mailbox mailBox, Optional<ItemId> messageItemId, MimeMessage newMimeMessage) throws MimeFixerException;
}
