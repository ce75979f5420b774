/*
 * Combines a new message's body with an original message's body into one two-part alternative
 * multipart. Both messages go through MimeTextExtractor. The HTML bodies are joined by HtmlMerger
 * and the plain texts by concatenation, and each result is added as a text part in the given
 * charset.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.engine.html.HtmlMerger;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class MimeMergeManager
{
  private final MimeTextExtractor mMimeTextExtractor;
  private final HtmlMerger        mHtmlMerger;

  @Inject
  public MimeMergeManager(
    MimeTextExtractor mimeTextExtractor,
    HtmlMerger htmlMerger
  )
  {
    mMimeTextExtractor = mimeTextExtractor;
    mHtmlMerger = htmlMerger;


  }

  /**
   * Builds a multipart/alternative with the merged plain text first and the merged HTML second,
   * the preferred one last, and its text parts are sent as base64. In both texts the new message
   * comes before the original.
   */
  public Base64Multipart getMergeBodyParts( final MimeMessage originalMime, final MimeMessage newMime, final String defaultCharset )
    throws IOException, MessagingException, ZimbraException
  {
    Base64Multipart mime = new Base64Multipart("alternative");

    String finalHTML;
    String finalPlainText;

    MimeTextExtractor.MimeText originalText =
      mMimeTextExtractor.extract(new MimeMessageSyncHandler(originalMime) );

    MimeTextExtractor.MimeText newText =
      mMimeTextExtractor.extract(new MimeMessageSyncHandler(newMime) );

    finalHTML = mHtmlMerger.mergeHTML(newText.htmlText, originalText.htmlText );

    // A blank line, two CRLFs, separates the texts: "Hi" and "Old" give "Hi\r\n\r\nOld".
    finalPlainText =
      newText.plainText + "\r\n\r\n" +
        originalText.plainText;

    appendBodyPart( mime, defaultCharset, finalPlainText, "plain" );
    appendBodyPart( mime, defaultCharset, finalHTML, "html" );

    return mime;
  }

  private void appendBodyPart( Base64Multipart mime, final String defaultCharset, String partOfBody, String type ) throws MessagingException
  {
    MimeBodyPart htmlBodyPart  = new MimeBodyPart();
    htmlBodyPart.setText(partOfBody, defaultCharset, type);
    // setText already sets a Content-Type. The header is rewritten so the charset parameter is
    // lowercase: UTF-8 gives "text/html; charset=utf-8".
    htmlBodyPart.setHeader(
      "Content-Type",
      "text/" + type + "; charset=" + defaultCharset.toLowerCase() );
    // Appending at getCount() keeps call order, so plain text lands at index 0 and HTML at index
    // 1.
    mime.addBodyPart(htmlBodyPart, mime.getCount());
  }

}
