/*
 * Rebuilds a MIME message into one fixed shape. The root is multipart/alternative with a
 * plain-text part, an HTML part and an optional calendar part; the HTML part is wrapped in
 * multipart/related together with its inline images when there are any, and the whole alternative
 * sits inside multipart/mixed when attachments exist. createFixedMime expands the message,
 * extractMimeData normalizes headers and sorts every part of the flattened part list into those
 * buckets, filterMimeData fills in missing bodies and demotes unreferenced inline images, and
 * buildMimeMessage assembles the result. Attached rfc822 messages are rebuilt recursively the same
 * way, with their ordinary attachments lifted into the outer message. The static main and its
 * helpers run this pipeline over files or directories as a batch check and discard the output.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.calendar.Calendar;
import com.jalretia.lib.calendar.CalendarEvent;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.mobile.NestedPartIdExtractor;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.engine.html.HtmlParser;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.utils.FastBase64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.activation.DataHandler;
import javax.annotation.Nullable;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.PreencodedMimeBodyPart;

import org.albite.io.decoders.AlbiteStreamReader;
import org.albite.io.decoders.Encodings;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MPartInfo;
import org.openzal.zal.Mime;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.ZimbraVersion;

public class MimeSimplifier
{
  private static final byte[] BASE64_LINE_SEPATOR = {0x0d, 0x0a};
  /**
   * Strips angle brackets so a Content-ID such as <logo@host> can be searched for as logo@host in
   * the HTML body.
   */
  private static final Pattern REMOVE_CONTENTID_BRACKETS = Pattern.compile("<|>");
  /**
   * The two-byte gzip header; convertEmail compares the first two bytes of a file with it to
   * decide whether to decompress.
   */
  private static final byte[] GZIP_MAGIC = new byte[] {(byte) 0x1f, (byte) 0x8b};
  private final   NestedPartIdExtractor mNestedPartIdExtractor;
  private final   HtmlParser            mHtmlParser;
  private final   PlainTextParser       mPlainTextParser;
  private final   QCodec                mQCodec;
  private final ContentTransferNormalizer mContentTransferNormalizer;

  @Inject
  public MimeSimplifier(NestedPartIdExtractor nestedPartIdExtractor,
                        HtmlParser htmlParser,
                        PlainTextParser plainTextParser,
                        ContentTransferNormalizer contentTransferNormalizer)
  {
    mNestedPartIdExtractor = nestedPartIdExtractor;
    mHtmlParser = htmlParser;
    mPlainTextParser = plainTextParser;
    mContentTransferNormalizer = contentTransferNormalizer;
    // Q-encodes attachment and disposition file names as RFC 2047 encoded words, with UTF-8 as the
    // charset.
    mQCodec = new QCodec("utf-8");
  }

  public MimeMessage createFixedMime(MimeMessage mime) throws
                                                       MessagingException,
                                                       IOException,
                                                       EncoderException,
                                                       DecoderException
  {
    // The message passed in is run through Mime.expandMessage first, and the expanded form is what
    // gets rebuilt; the returned message is a new object built by buildMimeMessage.
    return recreateMime(Mime.expandMessage(mime));
  }

  /**
   * Data handler for attachment parts built with PreencodedMimeBodyPart("base64"). That part
   * writes its data handler output as if it were already encoded, so writeTo emits the raw bytes
   * as base64 itself rather than as plain bytes.
   */
  private class SimpleDataHandler extends DataHandler
  {
    private final byte[] mRawData;

    public SimpleDataHandler(byte[] rawData, String mimeType)
    {
      super(rawData, mimeType);
      mRawData = rawData;
    }

    @Override public void writeTo(OutputStream os) throws IOException
    {
      FastBase64.encodeToStream(mRawData, 0, mRawData.length, true, os);
    }
  }

  private MimeMessage recreateMime(MimeMessage original) throws
                                                         IOException,
                                                         MessagingException,
                                                         EncoderException,
                                                         DecoderException
  {
    // Filtering must run before building, because buildMimeMessage reads the plain and HTML parts
    // unconditionally and filterMimeData is what makes sure both exist.
    ExplodedMimeData mimeData = filterMimeData(extractMimeData(original));
    MimeMessage      newMime  = buildMimeMessage(original, mimeData);
    return newMime;
  }

  @Nullable private MimeMessage recreateNestedMime(MimeMessage original, Collection<MimeBodyPart> attachments) throws
                                                                                                               IOException,
                                                                                                               MessagingException,
                                                                                                               EncoderException,
                                                                                                               DecoderException
  {
    ExplodedMimeData mimeData = extractMimeData(original);

    // Only attachments that are themselves messages stay inside the rebuilt nested message. Every
    // other attachment goes into the caller's collection, so it ends up at the outer message's top
    // level.
    List<MimeBodyPart> filteredAttachments = new ArrayList<>(4);
    for (MimeBodyPart part : mimeData.getAttachments())
    {
      if (part.getContent() instanceof MimeMessage)
      {
        filteredAttachments.add(part);
      }
      else
      {
        attachments.add(part);
      }
    }

    mimeData = filterMimeData(new ExplodedMimeData(mimeData.getPlainTextPart(),
                                                   mimeData.getHtmlTextPart(),
                                                   mimeData.getInlineImages(),
                                                   mimeData.getCalendarPart(),
                                                   filteredAttachments));

    return buildMimeMessage(original, mimeData);
  }

  /**
   * Expects both the plain and the HTML part to hold values, as filterMimeData leaves them.
   * Example layout with one inline image and one attachment: mixed[alternative[plain,
   * related[html, image], calendar if present], attachment].
   */
  @NotNull private MimeMessage buildMimeMessage(MimeMessage original, ExplodedMimeData mimeData)
    throws MessagingException, UnsupportedEncodingException
  {
    Optional<MimeBodyPart> htmlTextPart   = mimeData.getHtmlTextPart();
    Optional<MimeBodyPart> plainTextPart  = mimeData.getPlainTextPart();
    Optional<MimeBodyPart> calendarPart   = mimeData.getCalendarPart();
    Collection<MimeBodyPart>    inlineImages = mimeData.getInlineImages();
    Collection<MimeBodyPart>    attachments  = mimeData.getAttachments();

    MimeMessage            newMime           = new MimeMessage((Session) null);
    MimeBodyPart           multipartContainer;
    MimeMultipart          alternative       = new MimeMultipart("alternative");

    // Copies every header of the original except Content-Type and Content-Encoding, so the content
    // type comes from setContent below and not from the source.
    copyHeaders(newMime, original);

    multipartContainer = new MimeBodyPart();
    multipartContainer.setContent(alternative);
    // Inside alternative the order is plain, then HTML, then calendar; in multipart/alternative
    // the later parts are the richer choices that a reader prefers.
    alternative.addBodyPart(plainTextPart.getValue());

    // Without inline images the HTML part joins alternative directly. Otherwise it heads a related
    // multipart followed by the images, and that multipart takes the HTML slot.
    if (inlineImages.isEmpty())
    {
      alternative.addBodyPart(htmlTextPart.getValue());
    }
    else
    {
      MimeMultipart related = new MimeMultipart("related");
      related.addBodyPart(htmlTextPart.getValue());
      for (MimeBodyPart part : inlineImages)
      {
        related.addBodyPart(part);
      }
      MimeBodyPart bodyPart = new MimeBodyPart();
      bodyPart.setContent(related);
      alternative.addBodyPart(bodyPart);
    }

    if (calendarPart.hasValue())
    {
      alternative.addBodyPart(calendarPart.getValue());
    }

    // Attachments force a mixed root whose first part holds the alternative, followed by the
    // attachments in collection order.
    if (attachments.isEmpty())
    {
      newMime.setContent(alternative);
    }
    else
    {
      MimeMultipart mixed = new MimeMultipart("mixed");

      MimeBodyPart alternativeBodyPart = new MimeBodyPart();
      alternativeBodyPart.setContent(alternative);
      mixed.addBodyPart(alternativeBodyPart);

      for (MimeBodyPart part : attachments)
      {
        mixed.addBodyPart(part);
      }

      newMime.setContent(mixed);
    }

    // saveChanges fills in MIME headers and a fresh Message-ID, so the original Message-ID is
    // written back afterwards to keep the identity of the message.
    newMime.saveChanges();

    if (original.getMessageID() != null)
    {
      newMime.setHeader("Message-ID", original.getMessageID());
    }
    return newMime;
  }

  /**
   * Parents must come before their children in the list from Mime.getParts, because the
   * sub-message check below only hides ids that were already recorded. Several plain or HTML parts
   * are merged into one each, and nested messages are rebuilt through recreateNestedMime.
   */
  public ExplodedMimeData extractMimeData(MimeMessage original) throws
                                                                 IOException,
                                                                 MessagingException,
                                                                 EncoderException,
                                                                 DecoderException
  {
    Optional<MimeBodyPart>         calendarPart   = new Optional<>();
    Optional<MimeBodyPart>         plainTextPart  = new Optional<>();
    Optional<MimeBodyPart>         htmlTextPart   = new Optional<>();
    Collection<MimeBodyPart>    inlineImages   = new ArrayList<>(16);
    Collection<MimeBodyPart>    attachments    = new ArrayList<>(16);
    HashSet<String> contentIds     = new HashSet<>(4);
    HashSet<String> subMessagesId  = new HashSet<>(4);

    // Header cleanup runs first because Mime.getParts reads dispositions and content types from
    // the headers it leaves. Failures there are logged, and parsing goes on with the message as it
    // is.
    fixesBeforeZimbraParsing(original);
    List<MPartInfo> parts = Mime.getParts(original);

    boolean isTnefEmail = false;

    for (MPartInfo part : parts)
    {
      MimePart mimePart    = part.getMimePart();
      String   contentType = part.getContentType();
      boolean  isAttachment = false;

      if (contentType == null || contentType.isEmpty())
      {
        continue;
      }

      if(part.getDisposition() != null) {
        // Only a disposition that starts with attachment counts; an inline or missing disposition
        // leaves the part eligible as body text.
        isAttachment = part.getDisposition().startsWith("attachment");
      }

      contentType = contentType.toLowerCase();
      // Multipart containers and x-zimbra parts carry no data of their own; their children come
      // later in the flat list.
      if (contentType.contains("x-zimbra") || contentType.startsWith("multipart"))
      {
        continue;
      }

      if (contentType.contains("tnef"))
      {
        // The flag only affects parts after this one. From here on HTML parts are dropped, and
        // text parts are taken as body text even when they are marked as attachments.
        isTnefEmail = true;
        continue;
      }

      String  partId             = mNestedPartIdExtractor.getPartId(part);
      boolean isSubMessagePart = false;
      // A part belongs to a recorded sub-message when its id equals that id or continues it with a
      // dot. With sub-message id 2, parts 2 and 2.1.3 are skipped, but part 21 is not.
      for (String subMessagePartId : subMessagesId)
      {
        if (partId.equals(subMessagePartId) || partId.startsWith(subMessagePartId + "."))
        {
          isSubMessagePart = true;
          break;
        }
      }

      if (!isSubMessagePart)
      {
        if (contentType.equals("message/rfc822"))
        {
          // The id is recorded before the content is read. If the content is null or of an unknown
          // type and the part is skipped, its child parts are still hidden.
          subMessagesId.add(partId);

          Object   content = part.getMimePart().getContent();

          MimeMessage mimeMessage;

          if (content instanceof MimeMessage)
          {
            mimeMessage = (MimeMessage) content;
          }
          else if (content instanceof InputStream)
          {
            mimeMessage = new MimeMessage((Session) null, (InputStream) content);
          }
          else if (content == null)
          {
            continue;
          }
          else
          {
            ZELog.mobile.warn("Unable to read attached email (internal type: " + content.getClass().getName() + ")");
            continue;
          }

          // recreateNestedMime adds the nested message's ordinary attachments to this same list,
          // so they appear before the wrapped message itself.
          MimeMessage subMimeMessage = recreateNestedMime(mimeMessage, attachments);
          MimeBodyPart mimeBodyPart = new MimeBodyPart();
          mimeBodyPart.setContent(subMimeMessage, "message/rfc822");
          attachments.add(mimeBodyPart);
        }
        else if (contentType.startsWith("message/delivery-status"))
        {
          // Delivery-status parts are dropped along with everything nested under them.
          subMessagesId.add(partId);
        }
        else if (isTnefEmail && contentType.contains("text/html"))
        {
          continue;

        }
        else if (isTextPart(contentType, isAttachment, isTnefEmail))
        {
          InputStream stream = part.getMimePart().getInputStream();
          // The text is decoded with the declared charset, which getCharset maps to one this code
          // can read, and is stored as UTF-8 below.
          String text = readTextFromStream(stream, getCharset(part));
          MimeBodyPart bodyPart = new MimeBodyPart();

          copyHeaders(bodyPart, mimePart);

          if ("text/calendar".equals(contentType))
          {
            String contentTypeName = part.getContentTypeParameter("name");
            // The type becomes text/calendar; name="invite.ics"; method=REQUEST, and substring(5)
            // drops the leading text/ because setText takes only the subtype. A later calendar
            // part replaces an earlier one.
            contentType = contentType + "; name=\"" + contentTypeName + "\"; method=REQUEST";
            bodyPart.setText(text, "utf-8", contentType.substring(5, contentType.length()));
            calendarPart = new Optional<>(bodyPart);
          }
          else if ("text/plain".equals(contentType))
          {
            if (plainTextPart.hasValue())
            {
              // A second plain part is appended to the first after a blank line, so the result
              // keeps a single plain body; HTML parts are joined the same way with <br><br>.
              plainTextPart.getValue().setText((String) plainTextPart.getValue().getContent() + "\n\n" + text, "UTF-8",
                                               "plain");
            }
            else
            {
              plainTextPart = new Optional<>(new MimeBodyPart());
              plainTextPart.getValue().setText(text, "UTF-8", "plain");
            }
          }
          else if ("text/html".equals(contentType))
          {
            if (htmlTextPart.hasValue())
            {
              htmlTextPart.getValue().setText((String) htmlTextPart.getValue().getContent() + "<br><br>" + text, "UTF-8", "html");
            }
            else
            {
              htmlTextPart = new Optional<>(new MimeBodyPart());
              htmlTextPart.getValue().setText(text, "UTF-8", "html");
            }
          }
        }
        else
        {
          String contentId = StringUtils.defaultString(mimePart.getContentID());

          // A second part with an already seen, non-empty Content-ID is skipped, so each inline id
          // yields one part.
          if (!contentId.isEmpty() && !contentIds.add(contentId))
          {
            continue;
          }

          if (contentType.equals("text/plain"))
          {
            // A text/plain part that reaches this branch is an attachment, and it is relabeled as
            // application/octet-stream.
            contentType = "application/octet-stream";
          }

          PreencodedMimeBodyPart preencodedPart           = new PreencodedMimeBodyPart("base64");
          String completeContentType;

          copyHeaders(preencodedPart, mimePart);

          // Quotes are removed before Q-encoding, because the encoded name is placed inside its
          // own quotes below.
          String contentTypeName = StringUtils.defaultString(part.getContentTypeParameter("name")).replaceAll("\"", "");
          if(ZimbraVersion.current.lessThan(7,0,1)) {
            contentTypeName = decodeUrlEncodedHeader(contentTypeName, part.getMimePart().getHeader("Content-Type"));
          }

          if (!contentTypeName.isEmpty())
          {
            contentTypeName = mQCodec.encode(contentTypeName);
            completeContentType = contentType + ";\n name=\"" + contentTypeName + "\"";
          }
          else if(contentId.isEmpty()) {
            completeContentType = contentType;
          }
          else {
            // With no name but a Content-ID, the part is named after the text of the id before
            // '@', skipping a leading '<': <logo@host> gives the name logo. An id without '@'
            // leaves the type without a name.
            int idx;
            if ((idx = contentId.indexOf('@')) != -1)
            {
              int    startIdx = contentId.charAt(0)=='<'?1:0;
              String name     = contentId.substring(startIdx, idx);
              completeContentType = contentType + ";\n  name=\"" + name + "\"";
            }
            else
            {
              completeContentType = contentType;
            }
          }

          String contentDispotition;
          // Parts with a Content-ID are treated as inline images and all others as attachments;
          // the same test picks the target list below.
          if(StringUtils.isEmpty(contentId)) {
            contentDispotition = "attachment";
          }
          else {
            contentDispotition = "inline";
          }

          String contentDispotitionName = StringUtils.defaultString(part.getDispositionParameter("filename"));

          if(ZimbraVersion.current.lessThan(7,0,1)) {
            String[] headers = part.getMimePart().getHeader("Content-Disposition");
            contentDispotitionName = decodeUrlEncodedHeader(contentDispotitionName, headers);
          }

          if(!contentDispotitionName.isEmpty()) {
            contentDispotitionName = contentDispotitionName.replaceAll("\"", "");
            contentDispotitionName = mQCodec.encode(contentDispotitionName);
            // The file name becomes a quoted, Q-encoded filename parameter after a folded line
            // break.
            contentDispotition += "; \r\n\tfilename=\""+contentDispotitionName+"\"";
          }

          InputStream stream   = part.getMimePart().getInputStream();
          DataHandler dataHandler;
          try
          {
            // The whole part is read into memory, and the stream is closed even if reading fails.
            byte[] content = IOUtils.toByteArray(stream);
            dataHandler = new SimpleDataHandler(content, completeContentType);
          }
          finally
          {
            IOUtils.closeQuietly(stream);
          }

          preencodedPart.setDataHandler(dataHandler);

          // Parsing and reprinting the value through ContentDisposition puts the hand-built string
          // into JavaMail's own parameter format.
          String tokenizedDisposition = new ContentDisposition(contentDispotition).toString();

          if(StringUtils.isEmpty(contentId)) {
            preencodedPart.setHeader("Content-Disposition", tokenizedDisposition);
            attachments.add(preencodedPart);
          }
          else {
            preencodedPart.setHeader("Content-Disposition", tokenizedDisposition);
            inlineImages.add(preencodedPart);
          }
        }
      }
    }

    return new ExplodedMimeData(plainTextPart, htmlTextPart, inlineImages, calendarPart, attachments);
  }

  /**
   * Exceptions from any step are logged at debug level and swallowed, so a message that cannot be
   * normalized still goes on to Mime.getParts.
   */
  private void fixesBeforeZimbraParsing(MimeMessage original) {
    try
    {
      normalizeHeaders(original);
      fixesBeforeZimbraParsing(original.getContent());
    }
    catch (Exception ignore)
    {
      ZELog.core.debug(ignore.getMessage());
    }
  }

  @VisibleForTesting
  public void fixesBeforeZimbraParsingForTesting(MimeMessage original) throws Exception {
    normalizeHeaders(original);
    fixesBeforeZimbraParsing(original.getContent());
  }

  /**
   * Walks the content tree. Each child of a multipart is normalized, multipart children are
   * descended into, and message children whose content is a MimeMessage go to the message
   * overload, which normalizes that message's own headers and catches its own failures.
   */
  private void fixesBeforeZimbraParsing(Object content) throws IOException, MessagingException{
    if(content instanceof BodyPart) {
      normalizeHeaders((BodyPart) content);
    }

    if (content instanceof  MimeMultipart) {
      MimeMultipart mimeMultipart = (MimeMultipart) content;
      for(int idx=0; idx<mimeMultipart.getCount(); ++idx) {
        BodyPart part = mimeMultipart.getBodyPart(idx);

        normalizeHeaders(part);

        Object partContent;
        String subContentType = part.getContentType();

        if(subContentType != null && subContentType.startsWith("multipart")) {
          partContent = part.getContent();
          fixesBeforeZimbraParsing(partContent);
        }

        if(subContentType != null && subContentType.contains("message/")) {
          partContent = part.getContent();
          if (partContent instanceof MimeMessage) {
            fixesBeforeZimbraParsing((MimeMessage) partContent);
          }
        }
      }
    }
  }

  private void normalizeHeaders(Part part) throws MessagingException {
    // Transfer encodings are fixed first; the loop then removes headers with empty values and
    // rewrites Content-Disposition.
    mContentTransferNormalizer.normalizeContentTransfer(part);

    Enumeration<Header> headerList = part.getAllHeaders();
    while (headerList.hasMoreElements()) {
      Header header = headerList.nextElement();
      if(StringUtils.isEmpty(header.getValue())) {
        part.removeHeader(header.getName());
      }

      if("Content-Disposition".equalsIgnoreCase(header.getName())) {
        String   disposition    = header.getValue();
        // The value is split at the first ';' only, so the whole parameter list stays in
        // tokens[1].
        String[] tokens         = disposition.split(";", 2);

        // A parameter list with no '=' holds no real parameter and is dropped, so inline; junk
        // becomes plain inline.
        if(tokens.length==2 && !tokens[1].contains("=")) {
          tokens = new String[]{tokens[0]};
        }

        // Misspelled dispositions are mapped by substring: Inline becomes inline, and attachement
        // becomes attachment with its parameters kept. A value that matches neither loses its
        // Content-Disposition header entirely.
        if(tokens[0].toLowerCase().contains("line")) {
          part.setHeader("Content-Disposition", "inline"+(tokens.length==1?"":(";"+tokens[1])));
        }
        else if(tokens[0].toLowerCase().contains("tach")) {
          part.setHeader("Content-Disposition", "attachment"+(tokens.length==1?"":(";"+tokens[1])));
        }
        else {
          part.removeHeader(header.getName());
        }
      }
    }
  }

  /**
   * On Zimbra versions older than 7.0.1, URL-decodes the given name using the charset
   * declared in the first header value (UTF-8 if none is found).
   */
  private String decodeUrlEncodedHeader(String name, @org.jetbrains.annotations.Nullable String[] headers) {
    if (ZimbraVersion.current.lessThan(7,0,1)) {
      String encoding = "UTF-8";

      if(headers != null && headers.length > 0) {
        String wholeHeader = headers[0];

        // Group 1 takes the charset of an RFC 2047 encoded word, as in =?ISO-8859-1?Q?..., and
        // group 2 takes the charset of an RFC 2231 value, as in filename*=UTF-8''a%20b.pdf. Only
        // the first match counts.
        Matcher match = Pattern.compile("=[?]([^?]+)[?]|=\"?([^'=]+)''").matcher(wholeHeader);

        if (match.find()) {
          if (match.group(1) != null) {
            encoding = match.group(1);
          } else if (match.group(2) != null) {
            encoding = match.group(2);
          }
        }
      }

      try {
        // URLDecoder turns %XX sequences into bytes in that charset and '+' into a space; an
        // unknown charset or a malformed escape leaves the name unchanged. On 7.0.1 and later the
        // name is returned untouched.
        return URLDecoder.decode(name, encoding);
      }
      catch (Exception ex) {
        ZELog.mobile.debug("Unable to decode attachment name: "+name);
        return name;
      }
    }

    return name;
  }

  /**
   * Any of the three text types counts as body text unless it is marked as an attachment; in TNEF
   * emails even parts marked as attachments count. A text/plain attachment in a non-TNEF email
   * returns false and is kept as a file.
   */
  private boolean isTextPart(String contentType, boolean isAttachment, boolean isTnefEmail)
  {
    return (isTnefEmail || !isAttachment) && (contentType.equals("text/plain") || contentType.equals("text/calendar")
                                            || contentType.equals("text/html"));
  }

  private ExplodedMimeData filterMimeData(ExplodedMimeData mimeData) throws
                                                               MessagingException,
                                                               IOException
  {
    Optional<MimeBodyPart> calendarPart     = mimeData.getCalendarPart();
    Optional<MimeBodyPart> plainTextPart    = mimeData.getPlainTextPart();
    Optional<MimeBodyPart> htmlTextPart     = mimeData.getHtmlTextPart();
    Collection<MimeBodyPart>    inlineImages   = mimeData.getInlineImages();
    Collection<MimeBodyPart>    attachments    = mimeData.getAttachments();

    // Matching is a plain substring search of the HTML text, for example finding logo@host inside
    // src="cid:logo@host". With no HTML part, every inline image becomes an attachment.
    for(Iterator<MimeBodyPart> it = inlineImages.iterator(); it.hasNext(); ) {
      MimeBodyPart part      = it.next();
      String       contentId = StringUtils.defaultString(part.getContentID());
      contentId = REMOVE_CONTENTID_BRACKETS.matcher(contentId).replaceAll("");

      // inline images not referenced by the html body become attachments
      if(htmlTextPart.hasValue() && htmlTextPart.getValue().getContent().toString().contains(contentId)) {
        continue;
      }

      attachments.add(part);
      part.setDisposition("attachment");
      it.remove();
    }

    // When neither body exists, the plain body is taken from the calendar. The first event with a
    // non-empty description supplies it, and it stays empty when there is no calendar or no such
    // event.
    if(!plainTextPart.hasValue() && !htmlTextPart.hasValue()) {
      plainTextPart = new Optional<>(new MimeBodyPart());
      String description = "";

      if(calendarPart.hasValue()) {
        MimeBodyPart calendarBody = calendarPart.getValue();
        Object contentObj = calendarBody.getContent();

        if(contentObj != null) {
          InputStream     inputContent;
          // The calendar content may come back as a String, which is turned into UTF-8 bytes, or
          // otherwise as a stream that the Calendar parser reads directly.
          if (contentObj instanceof String) {
            inputContent = new ByteArrayInputStream(((String) contentObj).getBytes("UTF-8"));
          }
          else {
            inputContent = (InputStream) contentObj;
          }
          Calendar calendar = new Calendar(inputContent);
          if(calendar.hasEvents()) {
            for (CalendarEvent event : calendar.getEvents())
            {
              description = event.getDescription();
              if(!description.isEmpty()) {
                break;
              }
            }
          }
        }
      }
      plainTextPart.getValue().setText(description, "UTF-8", "plain");
    }
    // After the step above at least one body exists, so a missing plain body means HTML is present
    // and is converted down to text.
    if(!plainTextPart.hasValue()) {
      plainTextPart = new Optional<>(new MimeBodyPart());
      String html = mHtmlParser.HTML2plainText((String) htmlTextPart.getValue().getContent());
      plainTextPart.getValue().setText(html, "UTF-8", "plain");
    }

    // A missing HTML body is likewise generated from the plain text. From here on both parts hold
    // values, which buildMimeMessage needs.
    if(!htmlTextPart.hasValue()) {
      htmlTextPart = new Optional<>(new MimeBodyPart());
      String html = mPlainTextParser.plainText2HTML((String) plainTextPart.getValue().getContent());

      htmlTextPart.getValue().setText(html, "UTF-8", "html");
    }

    return new ExplodedMimeData(plainTextPart, htmlTextPart, inlineImages, calendarPart, attachments);
  }

  /**
   * Charsets the JDK knows are decoded with InputStreamReader, and any other name falls back to
   * AlbiteStreamReader. Reading stops once read returns -1 at the end of the stream.
   */
  private String readTextFromStream(InputStream stream, String charset) throws IOException
  {
    Reader reader;

    if (Charset.isSupported(charset))
    {
      reader = new InputStreamReader(stream, charset);
    }
    else
    {
      reader = new AlbiteStreamReader(stream, charset);
    }

    StringBuilder sb  = new StringBuilder(1024);
    char[]        buf = new char[1024];
    int           len;

    while ((len = reader.read(buf)) > 0)
    {
      sb.append(buf, 0, len);
    }

    return sb.toString();
  }

  /**
   * Takes the charset parameter of the Content-Type, or failing that a raw header line starting
   * with charset=, and maps it to a usable name; a missing charset ends up as utf-8.
   */
  private String getCharset(MPartInfo part) throws MessagingException
  {
    String charset = part.getContentTypeParameter("charset");

    if (charset == null)
    {
      Enumeration headers = part.getMimePart().getAllHeaderLines();

      while (headers.hasMoreElements())
      {
        String head = (String) headers.nextElement();

        if (head.startsWith("charset="))
        {
          charset = head.substring(head.indexOf("=") + 1);
          break;
        }
      }
    }

    return getAppropriateCharset(charset);
  }

  /**
   * Maps a declared charset to one that can be decoded. Example: "ISO-8859-1" with quotes becomes
   * iso-8859-1 and is returned because it is supported; gb2312 is widened to gb18030; an unknown
   * name goes to the alias table and then to utf-8.
   */
  private String getAppropriateCharset(String encoding)
  {
    if (encoding == null || encoding.isEmpty())
    {
      return "utf-8";
    }

    //Normalizza la stringa
    encoding = encoding.toLowerCase().replaceAll("['\"]+", "");

    try
    {
      //Fix comuni
      if (encoding.equals("gb2312"))
      {
        encoding = "gb18030";
      }

      if (Charset.isSupported(encoding))
      {
        return encoding;
      }
    }
    catch (IllegalCharsetNameException e)
    {
      // An illegal name, such as one containing spaces, throws here; it is logged, and the alias
      // search still runs.
      ZELog.mobile.warn(ZEUtils.exceptionToStringStripSensitiveData(e));
    }

    //cerchiamo negli alias noti un equivalente
    for (String[] STRINGS : Encodings.ALIASES)
    {
      for (String string : STRINGS)
      {
        if (string.startsWith(encoding) || encoding.startsWith(string))
        {
          return STRINGS[0];
        }
      }
    }

    //altrimenti utf-8
    return "utf-8";
  }

  /**
   * Appends every header of src to dst except Content-Type and Content-Encoding, which the caller
   * sets through the new content. In every value, each pair of adjacent double quotes is removed.
   */
  private void copyHeaders(Part dst, Part src) throws MessagingException, UnsupportedEncodingException
  {
    Enumeration<Header> headerEnum = src.getAllHeaders();

    while (headerEnum.hasMoreElements())
    {
      Header header = headerEnum.nextElement();
      String value  = header.getValue();
      String name   = header.getName();

      if (name.equalsIgnoreCase("content-type") || name.equalsIgnoreCase("content-encoding"))
      {
        continue;
      }

      if (name.equals("Received"))
      {
        // Received values are split on ';' and only segments without any digit are kept, each
        // followed by ';'. The trailing timestamp segment always contains digits and is dropped,
        // as is any other segment holding a digit.
        String[] dates = value.split(";");

        value = "";
        for (String s : dates)
        {
          if (!s.matches("(?s).*\\d+(\\.\\d{3})?(?s).*"))
          {
            value += s + ";";
          }
        }
      }

      dst.addHeader(name, value.replaceAll("\"\"", ""));
    }
  }

  /**
   * Batch driver: each argument is a path from the filesystem root; a non-empty directory is
   * converted recursively, and anything else is converted as a single file. It exits with status 1
   * without arguments and 0 when done.
   */
  public static void main(String[] args)
  {
    try
    {
      if (args.length < 1)
      {
        System.out.printf("Syntax: <path|file> [...]\n");
        System.exit(1);
      }

      // These JavaMail properties relax parsing: base64 errors are ignored, empty multiparts are
      // allowed, file names are encoded, and UTF-8 is the default charset.
      System.setProperty("mail.mime.decodetext.strict", "false");
      System.setProperty("mail.mime.encodefilename", "true");
      System.setProperty("mail.mime.charset", "utf-8");
      System.setProperty("mail.mime.base64.ignoreerrors", "true");
      System.setProperty("mail.mime.ignoremultipartencoding", "false");
      System.setProperty("mail.mime.multipart.allowempty", "true");

      AtomicInteger counter = new AtomicInteger(0);
      MimeSimplifier simplifier = new MimeSimplifier(new NestedPartIdExtractor(),
                                                     new HtmlParser(),
                                                     new PlainTextParser(),
                                                     new ContentTransferNormalizer());
      ZxVFS vfs = new BlockingFS(new AbsolutePath("/"));
      for (String pathStr : args)
      {
        RelativePath path = new AbsolutePath(pathStr).toRelative();
        Directory    directory = vfs.getRoot().resolveDirectory(path);

        if (directory.iterator().syncAndGet().hasNext())
        {
          convertEmailDirectory(directory, counter, System.currentTimeMillis(), simplifier);
        }
        else
        {
          convertEmail(vfs.getRoot().resolveFile(path), simplifier);
        }
      }
      System.exit(0);
    }
    catch (Throwable ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Lists each part as id => content type and the Java class of its content, indented two spaces
   * per dot in the id, so part 1.2.1 gets four spaces. If getContent fails, the class of the raw
   * input stream is shown, and then Object; any other failure returns Broken: with the message.
   */
  public static String printMimeHierarchy(MimeMessage mimeMessage) throws IOException, MessagingException
  {
    try
    {
      NestedPartIdExtractor nestedPartIdExtractor = new NestedPartIdExtractor();
      StringBuilder         sb                    = new StringBuilder(1024);

      for (MPartInfo part : Mime.getParts(mimeMessage))
      {
        String partId     = nestedPartIdExtractor.getPartId(part);
        int    num_points = partId.length() - partId.replaceAll("[.]", "").length();

        for (int n = 0; n < num_points; ++n)
        {
          sb.append("  ");
        }

        String content;
        try
        {
          content = part.getMimePart().getContent().getClass().getSimpleName();
        }
        catch (Throwable ex)
        {
          try
          {
            InputStream inputStream = part.getMimePart().getInputStream();
            content = inputStream.getClass().getSimpleName();
            IOUtils.closeQuietly(inputStream);
          }
          catch (Throwable ignored)
          {
            content = Object.class.getSimpleName();
          }
        }

        sb.append(String.format("%s => %s %s\n", partId, part.getContentType(), content));
      }
      return sb.toString();

    }
    catch (Exception ex)
    {
      return "Broken: " + ex.getMessage();
    }
  }

  /**
   * Walks the tree depth first and skips files over 20 MiB (20 * 1024 * 1024 = 20971520 bytes).
   * Every 20th converted email prints a progress line that \r overwrites in place; after 40 emails
   * in 8 seconds it shows 5 email/sec.
   */
  private static void convertEmailDirectory(Directory directory, AtomicInteger counter, long startTime, MimeSimplifier simplifier) throws
                                                                                                                            MessagingException,
                                                                                                                            VfsError
  {
    Iterator<Node> nodesIterator = directory.iterator().syncAndGet();
    while (nodesIterator.hasNext())
    {
      Node node = nodesIterator.next();
      if (node.isDirectory())
      {
        convertEmailDirectory(node.getDirectory(), counter, startTime, simplifier);
      }
      else
      {
        if ((long) node.getFile().size().syncAndGet() > 20 * 1024 * 1024)
        {
          continue;
        }
        convertEmail(node.getFile(), simplifier);
        if (counter.incrementAndGet() % 20 == 0)
        {
          float elapsed = (System.currentTimeMillis() - startTime) / 1000.0f;
          if (elapsed > 0)
          {
            System.out.printf("\rElapsed: %.2f(s), email: %d, email/sec: %f     ",
                              elapsed,
                              counter.get(),
                              counter.get() / elapsed);
          }
        }
      }
    }
  }

  /**
   * Parses one file and rebuilds it, writing the result to a discarding stream so that every part
   * is actually serialized. Any Throwable is printed with the file path and does not stop the
   * batch.
   */
  private static void convertEmail(File file, MimeSimplifier simplifier)
  {
    try
    {
      Session      emptySession = null;
      InputStream  stream       = null;
      MimeMessage  mimeMessage;
      try
      {
        stream = new BufferedInputStream(file.openInputStreamWrapper());
        // mark(2) and reset let the first two bytes be inspected and then read again, either by
        // the gzip decoder or by the MIME parser.
        stream.mark(2);
        byte[] magic = new byte[2];
        stream.read(magic);
        stream.reset();
        if (Arrays.equals(magic, GZIP_MAGIC))
        {
          stream = new GZIPInputStream(stream);
        }
        mimeMessage = new MimeMessage(emptySession, stream);
      }
      finally
      {
        // Closing the stream here is possible because the MimeMessage constructor has already read
        // the message from it.
        IOUtils.closeQuietly(stream);
      }
      MimeMessage fixedMimeMessage = simplifier.createFixedMime(mimeMessage);
      fixedMimeMessage.writeTo(new NullOutputStream());
      Thread.yield();
    }
    catch (Throwable ex)
    {
      System.err.printf("\nBROKEN: '%s'\n", file.getPath().toString().replaceAll("'", "\\'"));
      System.err.print(Utils.exceptionToString(ex));
    }
  }
}
