/*
 * Adapts MimeNormalizer to the MimeFixer step: it returns the message the normalizer produces and
 * turns a MessagingException into a MimeFixerException that carries it as the cause.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.actions.RecipientExtractor;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;
import com.jalretia.mobile.v2.engine.mime.MimeNormalizer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class NormalizerMimeFixer implements MimeFixer
{
  /**
   * Created once per fixer and reused for every call.
   */
  private final MimeNormalizer mMimeNormalizer = new MimeNormalizer(new RecipientExtractor());

  @Override
  public MimeMessage fix(Context ctxt, MimeMessage mimeMessage) throws MimeFixerException
  {
    try
    {
      return mMimeNormalizer.normalize(mimeMessage);
    }
    catch (MessagingException e)
    {
      MimeFixerException mimeEx = new MimeFixerException("Unable to normalize mime message.");
      mimeEx.initCause(e);
      throw mimeEx;
    }
  }
}
