/*
 * Produces a plain and an HTML version of a message body from a MimeMessageSyncHandler, filling
 * either one from the other when it is empty.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.engine.html.HtmlParser;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;

import java.io.IOException;

import javax.mail.MessagingException;

public class MimeTextExtractor {

  /**
   * Mutable holder whose fields are set directly by extract.
   */
  public static class MimeText {
    public String plainText;
    public String htmlText;
  }

  private final HtmlParser                mHtmlParser;
  private final PlainTextParser           mPlainTextParser;

  @Inject
  public MimeTextExtractor(HtmlParser htmlParser, PlainTextParser plainTextParser)
  {
    mHtmlParser = htmlParser;
    mPlainTextParser = plainTextParser;
  }

  public MimeText extract(MimeMessageSyncHandler messageSyncHandler)
      throws IOException, MessagingException {
    MimeText mimeText = new MimeText();
    mimeText.plainText = messageSyncHandler.getMessageText(false);
    mimeText.htmlText = messageSyncHandler.getMessageText(true);
    // Plain text is derived first, then HTML from the possibly derived plain text. When both start
    // empty, the HTML comes from whatever HTML2plainText returns for "".
    if (mimeText.plainText.isEmpty()) {
      mimeText.plainText = mHtmlParser.HTML2plainText(mimeText.htmlText);
    }
    if (mimeText.htmlText.isEmpty()) {
      mimeText.htmlText = mPlainTextParser.plainText2HTML(mimeText.plainText);
    }
    return mimeText;
  }
}
