/*
 * Rebuilds a MimeMessage into a simpler layout. Non-attachment text/plain, text/html and
 * text/calendar parts are re-encoded as UTF-8 text into one multipart/alternative, and every other
 * leaf becomes a pre-encoded base64 body part. If any such parts exist, the alternative is wrapped
 * together with them in multipart/related; otherwise the alternative is the whole body. Headers
 * are copied from the source except content-type and content-encoding, and the original Message-ID
 * is set again after saveChanges.
 */
package com.jalretia.mobile.v2.engine.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.PreencodedMimeBodyPart;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.MPartInfo;
import org.openzal.zal.Mime;

public class OutlookMimeFixer {

  /**
   * Base64 encoder that breaks lines every 75 characters with CRLF (bytes 13, 10), keeping within
   * MIME's 76-character line limit.
   */
  private final Base64                       mBase64              =
    new Base64(75,new byte[]{13,10});

  public MimeMessage createFixedMime(MimeMessage mime) throws MessagingException, IOException {
    return recreateMime(mime);
  }

  /**
   * Writes its data already base64 encoded, matching the PreencodedMimeBodyPart("base64") it is
   * attached to, which writes the handler's output without encoding it again.
   */
  private class SimpleDataHandler extends DataHandler {

    private final byte[] mRawData;

    public SimpleDataHandler(byte[] rawData, String mimeType) {
      super(rawData, mimeType);
      mRawData = rawData;
    }

    @Override
    public void writeTo(OutputStream os)
    throws IOException {
      String encoded = mBase64.encodeAsString(mRawData);
      os.write(encoded.getBytes("UTF-8"));
    }
  }

  private MimeMessage recreateMime(MimeMessage mime) throws IOException, MessagingException {
    List<MPartInfo> parts = Mime.getParts(mime);
    MimeMessage newMime = new MimeMessage(Session.getInstance(new Properties()));
    MimeMultipart multipartAlternative = new MimeMultipart("alternative");
    Collection<MimeBodyPart> attchments = new ArrayList<>(16);
    HashSet<String> contetIds = new HashSet<>();
    // The flat list from Mime.getParts holds containers and their leaves alike, so containers are
    // skipped and only leaves are rebuilt.
    for (MPartInfo part : parts) {
      MimePart mimePart = part.getMimePart();
      String contentType = part.getContentType();
      if (!contentType.toLowerCase().startsWith("multipart")) {
        // Since && binds tighter than ||, a part counts as an attachment when its type is none of
        // the three text types, or whenever its disposition is "attachment". So an attached
        // text/html goes here, while an inline text/plain goes to the text branch.
        if (!contentType.equalsIgnoreCase("text/plain") &&
            !contentType.equalsIgnoreCase("text/calendar") &&
            !contentType.equalsIgnoreCase("text/html") ||
            part.getDisposition().equalsIgnoreCase("attachment")) {
          String contentId = mimePart.getContentID();
          if (!StringUtils.isEmpty(contentId)) {
            // Only the first part with a given Content-ID is kept; parts without a Content-ID are
            // never deduplicated.
            if (!contetIds.add(contentId)) {
              // found repeated content id
              continue;
            }
          }
          if (contentType.equalsIgnoreCase("text/plain")) {
            // text/plain attachments are sent as generic binary content
            contentType = "application/octet-stream";
          }
          PreencodedMimeBodyPart part1 = new PreencodedMimeBodyPart("base64");
          copyHeaders(part1, mimePart);
          String contentTypeName = part.getContentTypeParameter("name");
          if (!StringUtils.isEmpty(contentTypeName)) {
            contentType += ";\n  name=\"" + contentTypeName + "\"";
          }
          else if (!StringUtils.isEmpty(contentId)) {
            // For example, Content-ID "<img1@host>" gives startIdx 1 and idx 5, so name="img1". An
            // ID without '@' adds no name.
            int idx = contentId.indexOf('@');
            if (idx != -1) {
              // no name parameter: derive one from the local part of the Content-ID
              int startIdx = contentId.charAt(0) == '<' ? 1 : 0;
              String name = contentId.substring(startIdx, idx);
              contentType += ";\n  name=\"" + name + "\"";
            }
          }
          // Reads the decoded bytes, which SimpleDataHandler encodes to base64 again when the part
          // is written.
          InputStream  stream = part.getMimePart().getInputStream();
          byte[] content = IOUtils.toByteArray(stream);
          DataHandler dataHandler = new SimpleDataHandler(content, contentType);
          part1.setDataHandler(dataHandler);
          attchments.add(part1);
        } else {
          Object mimeContent = part.getMimePart().getContent();
          String text;
          if (mimeContent instanceof InputStream) {
            InputStream stream = (InputStream) mimeContent;
            byte[] content = IOUtils.toByteArray(stream);
            text = new String(content, getCharset(part));
          } else {
            text = (String) mimeContent;
          }
          MimeBodyPart bodyPart = new MimeBodyPart();
          copyHeaders(bodyPart, mimePart);
          if (contentType.equalsIgnoreCase("text/calendar")) {
            String contentTypeName = part.getContentTypeParameter("name");
            contentType = contentType
                          + "; name=" + contentTypeName
                          + "; method=REQUEST";
          }
          // substring(5) strips "text/", so "text/calendar; name=x; method=REQUEST" becomes the
          // subtype "calendar; name=x; method=REQUEST", which setText puts after "text/" alongside
          // the utf-8 charset.
          bodyPart.setText(text, "utf-8", contentType.substring(5, contentType.length()));
          multipartAlternative.addBodyPart(bodyPart);
        }
      }
    }
    // Headers are copied before setContent and saveChanges, so the Content-Type those calls set
    // replaces any that came along.
    copyHeaders(newMime, mime);
    if (attchments.size() > 0) {
      MimeBodyPart multipartContainer = new MimeBodyPart();
      multipartContainer.setContent(multipartAlternative);

      MimeMultipart multipartRelated = new MimeMultipart("related");
      multipartRelated.addBodyPart(multipartContainer);
      for (MimeBodyPart part : attchments) {
        multipartRelated.addBodyPart(part);
      }

      newMime.setContent(multipartRelated);
    } else {
      newMime.setContent(multipartAlternative);
    }
    newMime.saveChanges();
    // saveChanges has just assigned a new Message-ID, so the source's ID is written back over it.
    newMime.setHeader("Message-ID", mime.getMessageID());
    return newMime;
  }

  private String getCharset(MPartInfo part) {
    // Takes everything after "charset=" to the end of the string. For example, "text/plain;
    // charset=iso-8859-1" gives "iso-8859-1", and a type with no charset gives "UTF-8".
    String contentType = part.getContentType();
    String charsetPrefix = "charset=";
    int idx = contentType.indexOf(charsetPrefix);
    if (idx != -1) {
      return contentType.substring(idx + charsetPrefix.length());
    }
    return "UTF-8";
  }

  private void copyHeaders(Part dst, Part src) throws MessagingException {
    // Header names are matched without regard to case; all other headers are added in their source
    // order, repeats included.
    Enumeration<Header> headerEnum = src.getAllHeaders();
    while (headerEnum.hasMoreElements()) {
      Header header = headerEnum.nextElement();
      String value = header.getValue();
      String name = header.getName();
      if (name.equalsIgnoreCase("content-type") ||
          name.equalsIgnoreCase("content-encoding")) {
        continue;
      }
      dst.addHeader(name, value);
    }
  }

}
