/*
 * Serves an attachment fetch for one file reference. execute decodes the reference into an item id
 * and a body-part id, loads the message to read that part's content type, and encodes an
 * ItemOperationMailAttachmentFetchResponse. Each failure stage encodes its own status (ServerError
 * for a bad reference or lookup error, NotFound for a missing item) and returns instead of
 * throwing. On success the bytes are not read here: the inner AttachmentExtractor, when asked for
 * content, decodes the reference again, reloads the message and opens a stream on the part. The
 * constructor's mailbox, reference and context are shared by both paths.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.AttachmentNameDecoder;
import com.jalretia.mobile.v2.engine.actions.utils.ContentTypeGetter;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.Mime;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchItemException;

public class FetchAttachmentAction implements Action
{
  /**
   * Mailbox read twice, once for the content type in execute and again when the extractor's stream
   * is opened.
   */
  private Mailbox mMailbox;
  /**
   * Raw reference from the request; it is decoded in execute and again in
   * getAttachmentIfHaveFileRef, and it is echoed back in every response.
   */
  private String  mFileReference;
  final private ContentTypeGetter     mContentTypeGetter;
  final private OperationContext mOperationContext;
  final private MobileLogHelperFactory mMobileLogHelperFactory;

  public FetchAttachmentAction(
    Mailbox mailbox,
    String fileReference, ContentTypeGetter contentTypeGetter,
    OperationContext operationContext,
    MobileLogHelperFactory mobileLogHelperFactory
  )
  {
    mMailbox = mailbox;
    mFileReference = fileReference;
    mContentTypeGetter = contentTypeGetter;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    // A new logger is built for each execute, bound to this mailbox and context so addAccountName
    // can report the account.
    MobileLogHelper logger = mMobileLogHelperFactory.create(
      mMailbox,
      mOperationContext
    );
    AttachmentNameDecoder attachmentNameDecoder;
    // A malformed reference ends the request here with a ServerError response and no content or
    // content type.
    try
    {
      attachmentNameDecoder = new AttachmentNameDecoder(mFileReference);
    }
    catch (Exception e)
    {
      logger
        .add("Unable to get attachment, invalid reference format ")
        .add(mFileReference)
        .add(" for ")
        .addAccountName()
        .warn();
      new ItemOperationMailAttachmentFetchResponse(
        new ItemOperationFetchEventData(
          ItemOperationsResponseStatus.ServerError,
          mFileReference,
          new Optional<ContentProvider>(),
          new Optional<String>()
        )
      ).encode(writer, encoder);
      return;
    }

    Optional<String> contentType;
    try
    {
      // The message is loaded at this stage only to read the part's content type; the byte
      // argument 5 is passed unchanged to getItemById.
      Message message = mMailbox.getItemById(
        mOperationContext,
        attachmentNameDecoder.getItemId().getItemId(),
        (byte) 5
      ).toMessage();
      // The content type is wrapped so it can go straight into the success response alongside the
      // lazily read content.
      contentType = new Optional<>(
        this.mContentTypeGetter.getContentType(
          message,
          attachmentNameDecoder.getBodyPartId()
        )
      );
    }
    catch (NoSuchItemException e)
    {
      logger
        .add("Unable to get attachment of item ")
        .add(attachmentNameDecoder.getItemId().toString())
        .add(" for ")
        .addAccountName()
        .add(". Item not found. ")
        .warn();
      ItemOperationFetchEventData data =
      new ItemOperationFetchEventData(
        ItemOperationsResponseStatus.NotFound,
        mFileReference,
        new Optional<ContentProvider>(),
        new Optional<String>()
      );
      new ItemOperationMailAttachmentFetchResponse(data).encode(writer, encoder);
      return;
    }
    catch (Exception e)
    {
      // Unlike the warnings above, this path logs the exception itself through err(e).
      logger
        .add("Unable to get attachment for reference ")
        .add(mFileReference)
        .add(" for ")
        .addAccountName()
        .err(e);
      new ItemOperationMailAttachmentFetchResponse(
        new ItemOperationFetchEventData(
          ItemOperationsResponseStatus.ServerError,
          mFileReference,
          new Optional<ContentProvider>(),
          new Optional<String>()
        )
      ).encode(writer, encoder);
      return;
    }

    // Only created here, not read: nothing is streamed until the response encoder asks for
    // content.
    ContentProvider extractAttachmentFromRequestContentProvider = new AttachmentExtractor();


    // Success is reported as soon as the content type is known; a failure while opening the stream
    // surfaces later, from getContent.
    new ItemOperationMailAttachmentFetchResponse(
      new ItemOperationFetchEventData(
        ItemOperationsResponseStatus.Success,
        mFileReference,
        new Optional<ContentProvider>(extractAttachmentFromRequestContentProvider),
        contentType
      )
    ).encode(writer, encoder);
  }

  /**
   * Inner, not static, so it reads the outer mailbox, reference and context when getContent runs.
   */
  class AttachmentExtractor implements ContentProvider
  {

    /**
     * No size is ever supplied, so a consumer must stream the content rather than ask for its
     * length.
     */
    @Override public long getContentSize()
    {
      throw new UnsupportedOperationException();
    }

    @Override public InputStream getContent()
    {
      try
      {
        return getAttachmentIfHaveFileRef();
      }
      catch (Exception e)
      {
        // getContent cannot declare checked exceptions, so IO and MIME failures are wrapped in a
        // RuntimeException.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * An empty reference throws a bare RuntimeException; otherwise the reference is decoded again
   * and the message refetched, because the extractor keeps nothing from execute.
   */
  private InputStream getAttachmentIfHaveFileRef()
  throws IOException, MessagingException
  {
    if(!mFileReference.isEmpty()) {
      AttachmentNameDecoder attachmentNameDecoder = new AttachmentNameDecoder(mFileReference);
      ItemId itemId = attachmentNameDecoder.getItemId();

      Message message = mMailbox.getItemById(
        mOperationContext,
        itemId.getItemId(),
        (byte) 5
      ).toMessage();

      return getAttachment(message, attachmentNameDecoder.getBodyPartId());
    }

    throw new RuntimeException();
  }

  private InputStream getAttachment(Message message, String contentId)
  throws MessagingException, IOException
  {
    // Expansion runs before the "0" test, so it also happens when the whole message is returned.
    MimeMessage mimeMessage = Mime.expandMessage(message.getMimeMessage());

    // Part id "0" means the whole message: the stream comes from the unexpanded MIME message, not
    // the expanded copy.
    if ("0".equals(contentId))
    {
      return message.getMimeMessage().getInputStream();
    }

    // Part lookup is tried only on a multipart content type, compared case-insensitively; for
    // instance "Multipart/Mixed" passes once lowercased.
    if (mimeMessage.getContentType().toLowerCase().startsWith("multipart"))
    {
      MimePart part = Mime.getMimePart(mimeMessage, contentId);
      if (part != null)
      {
        return part.getInputStream();
      }
    }

    // Reached when the message is not multipart or no part matches the id, e.g. "Cannot find
    // attachment 2".
    throw new IOException("Cannot find attachment " + contentId);
  }

  @Override
  public String toString()
  {
    // Returns only the simple class name, so log output shows no reference or mailbox details.
    return getClass().getSimpleName();
  }
}
