/*
 * A multipart that, each time its headers are updated, runs the standard update and then marks
 * every body part whose content type starts with "text", in any case, as base64 transfer-encoded.
 */
package com.jalretia.mobile.v2.engine.mime;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class Base64Multipart
  extends MimeMultipart
{
  public Base64Multipart(String type)
  {
    super(type);
  }

  protected synchronized void updateHeaders()
    throws MessagingException
  {
    super.updateHeaders();
    int count = getCount();
    int n = 0;
    int i = count;
    while(n < i)
    {
      BodyPart part = getBodyPart(n);
      String contentType = part.getContentType();
      if ((contentType != null) && (contentType.toLowerCase().startsWith("text")) ) {
        part.setHeader("Content-Transfer-Encoding", "base64");
      }
      n++;
    }
  }

}
