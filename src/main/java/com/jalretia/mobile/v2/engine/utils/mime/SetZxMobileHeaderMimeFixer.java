/*
 * Stamps the message with the command type and the current version in two headers, then returns
 * the same object.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.utils.JalretiaVersion;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Utils;

public class SetZxMobileHeaderMimeFixer implements MimeFixer
{
  @Override
  public MimeMessage fix(Context ctxt, MimeMessage mimeMessage){
    try {
      mimeMessage.setHeader("X-ZxMobile-Command", ctxt.getCommandType());
      mimeMessage.setHeader("X-ZxMobile-Version", JalretiaVersion.current.toString());
    }
    catch (MessagingException e) {
      // A header failure is only logged, so this step does not throw a MimeFixerException; the
      // message may then lack one or both headers.
      ZELog.mobile.warn("Unable to add mobile headers: " + Utils.exceptionToString(e));
    }
    return mimeMessage;
  }
}
