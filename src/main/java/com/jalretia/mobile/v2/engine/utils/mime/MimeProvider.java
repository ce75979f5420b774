/*
 * Loads the MIME form of an item, given its mailbox and id.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.engine.ItemId;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;

public interface MimeProvider {
  MimeMessage getMime(Mailbox mailbox, ItemId itemId);
}
