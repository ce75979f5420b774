/*
 * One correction step on an outgoing message: takes it with its context and returns the message to
 * pass on, which may be a new object.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;

import javax.mail.internet.MimeMessage;

public interface MimeFixer
{
  MimeMessage fix(Context ctxt, MimeMessage message) throws MimeFixerException;
}
