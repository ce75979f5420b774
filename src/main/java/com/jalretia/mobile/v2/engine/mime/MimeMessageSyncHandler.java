/*
 * Wraps a parsed MimeMessage, flattens its part tree with Mime.getParts and pulls body text out of
 * it by walking down from the root part. The constructor computes the HTML text, the non-HTML text
 * and the plain text once and caches them, and the public text getters return those cached strings
 * when they are set. The walk descends through multipart containers, skips attachments and reads
 * leaf content through getContentString. When JavaMail cannot decode a charset, getContentString
 * falls back to decoding the raw stream with AlbiteStreamReader. Subject, recipients, reply-to,
 * received date and serialization delegate straight to the wrapped message.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.html.HtmlParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.albite.io.decoders.AlbiteStreamReader;
import org.albite.io.decoders.Encodings;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.MPartInfo;
import org.openzal.zal.Mime;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class MimeMessageSyncHandler {

  private MimeMessage                   mMimeMessage;
  private final HtmlParser              mHtmlParser          = new HtmlParser();
  private final List<MPartInfo>         mMessagePartList;
  /**
   * Root of the part tree, the first listed part with no parent; if none is found it stays null
   * and every walk from it yields "".
   */
  private       MPartInfo               mMessageTextPartInfo = null;
  /**
   * Text produced by the latest fixMimeMessageCharset call, which getContentString returns after a
   * decode failure.
   */
  private       String                  mFallBackText        = null;
  private final ContentTransferNormalizer mContentTransferNormalizer;
  /**
   * The three caches stay null if the constructor's extraction throws ZimbraException, so the
   * getters then recompute on every call.
   */
  private String mMessagePlainText = null;
  private String mMessageTextHtml = null;
  private String mMessageTextNoHtml = null;

  public MimeMessageSyncHandler(MimeMessage mimeMessage) throws IOException, MessagingException
  {
    mContentTransferNormalizer = new ContentTransferNormalizer();
    mMimeMessage = mimeMessage;
    // Any failure while splitting the parts, unchecked errors included, is rethrown as a
    // MessagingException that keeps the original as its cause.
    try
    {
      mMessagePartList = Mime.getParts(mMimeMessage);
    }
    catch(Throwable ex)
    {
      MessagingException newEx = new MessagingException("Unable to parse email");
      newEx.initCause(ex);
      throw newEx;
    }
    // The order of mMessagePartList decides which parentless part becomes the body root.
    for (MPartInfo bodyInfo : mMessagePartList) {
      if (bodyInfo.getParent() == null) {
        mMessageTextPartInfo = bodyInfo;
        break;
      }
    }

    try
    {
      // Only ZimbraException is swallowed here; an IOException or MessagingException from the
      // extraction escapes the constructor.
      mMessageTextHtml = getMessageText(true);
      mMessageTextNoHtml = getMessageText(false);
      mMessagePlainText = getMessagePlainText();
    }
    catch (ZimbraException e)
    {
      ZELog.mobile.debug(Utils.exceptionToString(e));
    }
  }

  public String getSubject() throws MessagingException
  {
    return mMimeMessage.getSubject();
  }

  public void writeTo(ByteArrayOutputStream out) throws IOException, MessagingException
  {
    mMimeMessage.writeTo(out);
  }

  public Address[] getRecipients(Message.RecipientType recipientType) throws MessagingException
  {
    return mMimeMessage.getRecipients(recipientType);
  }

  public Address[] getReplyTo() throws MessagingException
  {
    return mMimeMessage.getReplyTo();
  }

  @Nullable
  public Date getReceivedDate() throws MessagingException {
    return mMimeMessage.getReceivedDate();
  }

  public List<MPartInfo> getPartList() {
    return mMessagePartList;
  }

  /**
   * Only a null cache triggers a new walk, so a cached "" is returned as is.
   */
  public String getMessageText(boolean html) throws ZimbraException, MessagingException, IOException {
    if (html) { // cached values
      if (mMessageTextHtml != null) {
        return mMessageTextHtml;
      }
    } else {
      if (mMessageTextNoHtml != null) {
        return mMessageTextNoHtml;
      }
    }
    return getMessageText(mMessageTextPartInfo, html);
  }

  /**
   * The result of the HTML conversion is not stored back into mMessagePlainText; only the
   * constructor's assignment fills that cache.
   */
  public String getMessagePlainText() throws IOException, MessagingException, ZimbraException
  {
    if (mMessagePlainText != null) {
      return mMessagePlainText;
    }
    String plainText = getMessageText(mMessageTextPartInfo, false);
    if (plainText.equals("")) { // if there is no plaintext try to parse it from the html part
      String htmlText = getMessageText(mMessageTextPartInfo, true);
      plainText = mHtmlParser.HTML2plainText(htmlText);
    }
    return plainText;
  }

  /**
   * With html=false only text/plain leaves contribute, and with html=true only text/html leaves
   * do. For example, multipart/alternative holding text/plain "Hi" and text/html "<b>Hi</b>"
   * yields "Hi" or "<b>Hi</b>". A multipart/mixed holding text/plain "A" and "B" yields "A\n\nB".
   */
  private String getMessageText(MPartInfo bodyInfo, boolean html) throws IOException, ZimbraException, MessagingException
  {
    if (bodyInfo != null)
    {
      final String contentType = bodyInfo.getContentType().toLowerCase();
      final String contentDisposition = bodyInfo.getDisposition();
      // The check runs before the type check, so a multipart subtree marked as an attachment is
      // skipped whole.
      if (contentDisposition.equals("attachment"))
      {
        return "";
      }
      if (contentType.startsWith("multipart/"))
      {
        String text = "";
        for (MPartInfo child : bodyInfo.getChildren()) {
          String message = getMessageText(child, html);
          // Empty children are skipped so that no stray blank-line separators are added.
          if (message != null && !message.isEmpty()) {
            if (text.isEmpty()) {
              text = message;
            } else {
              text = text + "\n\n" + message;
            }
          }
        }
        return text;
      }
      else if (contentType.startsWith("text/plain"))
      {
        if (html)
        {
          return "";
        }
        else
        {
          return getContentString(bodyInfo);
        }
      }
      else if (contentType.startsWith("text/html"))
      {
        if (html)
        {
          return getContentString(bodyInfo);
        }
        else
        {
          return "";
        }
      }
      else
      {
        // Any other type, such as images, calendars or embedded messages, contributes nothing to
        // the text.
        ZELog.mobile.debug("getMessageText(): unknown content type: " + contentType);
        return "";
      }
    }
    else
    {
      return "";
    }
  }


  /**
   * Normalizes the transfer encoding and rewrites the charset label, then reads the content. An
   * InputStream result is decoded as UTF-8, a String result is returned unchanged, and any other
   * content object yields "".
   */
  private String getContentString(MPartInfo bodyInfo) throws IOException, MessagingException {
    MimePart mimePart = bodyInfo.getMimePart();
    final String contentType = bodyInfo.getContentType().toLowerCase();
    if (contentType.startsWith("multipart/")) { // workaround for mime parts that are multiparts for some reason
      MPartInfo infoPart = Mime.getTextBody(mMimeMessage, false);
      mimePart = infoPart.getMimePart();
    }
    mContentTransferNormalizer.normalizeContentTransfer(mimePart);
    try {
      {
      String [] contentTypes = mimePart.getHeader("Content-Type");
      if (contentTypes != null && contentTypes.length > 0) {
        if (contentTypes[0] != null) {
          // GB18030 is a superset of GB2312, so text labelled GB2312 that uses extended characters
          // still decodes. Only the first Content-Type value is rewritten, and only the exact
          // spellings "gb2312" and "GB2312" match.
          mimePart.setHeader("Content-Type", contentTypes[0].replace("gb2312","gb18030").replace("GB2312","gb18030"));
        }

      }
      }
      Object content;
      try {
        content = mimePart.getContent();
      } catch (NullPointerException e) {
        fixMimeMessageCharset(mimePart);
        return mFallBackText;
      }
      if (content instanceof InputStream) { // raw content is decoded as UTF-8
        final byte[] raw = IOUtils.toByteArray((InputStream) content);
        return new String(raw, "UTF-8");
      } else if (content instanceof String) {
        return (String) content;
      }
    } catch (UnsupportedEncodingException e) {
      fixMimeMessageCharset(mimePart);
      return mFallBackText;
    }
    return "";
  }

  private void fixMimeMessageCharset(MimePart mimePart)
          throws IOException, MessagingException {
    // The stream is decoded in the declared charset, or in a normalized one when the declared
    // charset is missing or unknown to AlbiteStreamReader. The text is then kept in mFallBackText,
    // and MimeMessageEncodingFixer adjusts the message and the part.
    InputStream is = mimePart.getInputStream();
    ContentType ct = new ContentType(mimePart.getContentType());
    String charset = ct.getParameter("charset");
    if (charset == null || !AlbiteStreamReader.encodingSupported(charset)) {
      charset = getAppropriateEncoding(charset);
    }
    AlbiteStreamReader streamReader = new AlbiteStreamReader(is, charset);
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[100];
    int read;
    // Reads in 100-char chunks and stops as soon as read returns zero or less.
    while((read=streamReader.read(buf)) > 0){
      sb.append(buf,0,read);
    }
    mFallBackText = sb.toString();
    new MimeMessageEncodingFixer().fixMimeMessageAndMimePart(mMimeMessage, mimePart);
  }

  // tries to normalize the encoding
  private String getAppropriateEncoding(String oldEncoding) {
    // Compares the lowercased name by prefix in both directions against each alias of each family
    // in Encodings.ALIASES. The first family with any match wins, and its first entry is returned.
    // A null or empty name, or a name with no match, gives "utf-8".
    if (oldEncoding == null || oldEncoding.isEmpty()) {
      return "utf-8";
    }
    oldEncoding = oldEncoding.toLowerCase();
    for (String[] encodingFamily : Encodings.ALIASES) {
      for (String alias : encodingFamily) {
        if (alias.startsWith(oldEncoding) || oldEncoding.startsWith(alias)) {
          return encodingFamily[0];
        }
      }
    }
    return "utf-8";
  }

}
