/*
 * Runs a fixed list of MimeFixers in order, each taking the previous one's output, then saves the
 * result while keeping the incoming Message-ID.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;

import java.util.Arrays;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MimeFixerAggregator implements MimeFixer
{
  private final List<MimeFixer> mMimeFixers;

  public MimeFixerAggregator(MimeFixer ... mimeFixers) {
    mMimeFixers = Arrays.asList(mimeFixers);
  }

  @Override
  public MimeMessage fix(Context ctxt, MimeMessage mimeMessage) throws MimeFixerException {
    // Read before any fixer runs; if the read fails it stays null, and then no ID is restored.
    String messageId = null;
    try {
      messageId = mimeMessage.getMessageID();
    } catch (MessagingException e) {
      /* NO OP */
    }
    MimeMessage resultingMimeMessage = mimeMessage;
    for(MimeFixer fixer : mMimeFixers) {
      resultingMimeMessage = fixer.fix(ctxt, resultingMimeMessage);
    }
    try
    {
      // JavaMail's saveChanges assigns a fresh Message-ID, so the original one is written back
      // afterwards when it was present and not empty.
      resultingMimeMessage.saveChanges();
      if(messageId != null && !messageId.isEmpty()) {
        resultingMimeMessage.setHeader("Message-ID", messageId);
      }
      return resultingMimeMessage;
    }
    catch (MessagingException e)
    {
      MimeFixerException ex = new MimeFixerException("Unable to save MIME Message chages.");
      ex.initCause(e);
      throw ex;
    }
  }
}
