/*
 * Turns raw MIME from a ContentProvider into an in-memory byte stream, trying three levels in
 * turn. The first is the MimeSimplifier output. If anything fails, it builds a text-only message
 * holding a plain and an HTML alternative. If that also fails, it copies the original bytes
 * unchanged. Each level calls contentProvider.getContent() again, so the provider must be able to
 * serve the content more than once, and each stream it opens is closed in a finally block. Only
 * the first failure is sent to BrokenItemReporter.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Utils;

public class MimeSimplifierWithFallback {

  /**
   * Initial capacity, 64 KiB, of each output buffer; the buffers grow beyond it as needed.
   */
  private static final int                BUFFER_SIZE       = 64 * 1024;
  private final MimeTextExtractor       mMimeTextExtractor;
  private final BrokenItemReporter        mBrokenItemReporter;
  private final MimeSimplifier             mMimeSimplifier;

  @Inject
  public MimeSimplifierWithFallback(MimeSimplifier mimeSimplifier,
                              MimeTextExtractor mimeTextExtractor,
                              BrokenItemReporter brokenItemReporter)
  {
  	mMimeSimplifier = mimeSimplifier;
    mMimeTextExtractor = mimeTextExtractor;
    mBrokenItemReporter = brokenItemReporter;
  }

  public ByteArrayInputStream fixRawMime(ContentProvider contentProvider) throws IOException {
    try {
      InputStream inputStream = contentProvider.getContent();
      try {
        MimeMessage mimeMessage = new MimeMessage(null, inputStream);
        MimeMessage            newMimeMessage = mMimeSimplifier.createFixedMime(mimeMessage);
        ByteArrayOutputStream  byteArrayOutputStream;

        byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE);
        newMimeMessage.writeTo(byteArrayOutputStream);
        // The whole rebuilt message is buffered in memory before it is returned.
        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
      } finally {
        IOUtils.closeQuietly(inputStream);
      }
    } catch (Exception ex) { // any problem will fallback to an only text mime
      // Failures while opening or parsing the content also land here, since getContent sits inside
      // this try.
      ZELog.mobile.warn("Unable to simplify email, falling back to text only version");
      ZELog.mobile.debug(Utils.exceptionToString(ex));
      mBrokenItemReporter.reportBrokenEmail(contentProvider, ex);
      return fallbackPlainText(contentProvider);
    }
  }

  /**
   * Parses the content again and extracts the text through MimeMessageSyncHandler and
   * MimeTextExtractor. It builds a message holding only a UTF-8 plain and HTML alternative,
   * carrying over the subject, From, TO, CC, BCC and sent date. Attachments and all other headers
   * are dropped.
   */
  private ByteArrayInputStream fallbackPlainText(ContentProvider contentProvider)
      throws IOException {
    InputStream input = null;
    try {
      input = contentProvider.getContent();
      MimeMessage messageMime = new MimeMessage(null, input);
      MimeMessageSyncHandler syncHandler = new MimeMessageSyncHandler(messageMime);
      MimeMessage onlyTextMessage = new MimeMessage((Session) null);
      MimeMultipart alternative = new MimeMultipart("alternative");
      MimeBodyPart text = new MimeBodyPart();
      MimeBodyPart html = new MimeBodyPart();
      MimeTextExtractor.MimeText result = mMimeTextExtractor.extract(syncHandler);
      text.setText(result.plainText, "UTF-8", "plain");
      html.setText(result.htmlText, "UTF-8", "html");
      // In multipart/alternative the last part is the preferred one, so readers that can show HTML
      // pick it over the plain text.
      alternative.addBodyPart(text);
      alternative.addBodyPart(html);
      onlyTextMessage.setSubject(syncHandler.getSubject());
      // From is taken from the original's From header, or its Sender header when From is absent.
      onlyTextMessage.addFrom(messageMime.getFrom());
      onlyTextMessage.setRecipients(Message.RecipientType.BCC, messageMime.getRecipients(Message.RecipientType.BCC));
      onlyTextMessage.setRecipients(Message.RecipientType.CC, messageMime.getRecipients(Message.RecipientType.CC));
      onlyTextMessage.setRecipients(Message.RecipientType.TO, messageMime.getRecipients(Message.RecipientType.TO));
      onlyTextMessage.setSentDate(messageMime.getSentDate());
      onlyTextMessage.setContent(alternative);
      // saveChanges fills in MIME-Version, Content-Type, the transfer encodings and a new
      // Message-ID before the message is written.
      onlyTextMessage.saveChanges();
      ByteArrayOutputStream  byteArrayOutputStream;
      byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE);
      onlyTextMessage.writeTo(byteArrayOutputStream);
      return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    } catch(Exception ex) {
      // Any failure in this level, including the extraction itself, drops to the original bytes;
      // only an IOException from that last level escapes.
      ZELog.mobile.warn("Unable to extract only text part of the email, falling back to original mime");
      ZELog.mobile.debug(Utils.exceptionToString(ex));
      return fallbackOriginal(contentProvider);
    } finally {
      IOUtils.closeQuietly(input);
    }
  }

  /**
   * Copies the provider's bytes verbatim and makes no attempt to parse them.
   */
  private ByteArrayInputStream fallbackOriginal(ContentProvider contentProvider) throws IOException {
    InputStream input = null;
    try {
      input = contentProvider.getContent();
      ByteArrayOutputStream  byteArrayOutputStream;
      byteArrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE);
      IOUtils.copy(input, byteArrayOutputStream);
      return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    } finally {
      IOUtils.closeQuietly(input);
    }
  }
}
