/*
 * Looks up one attachment of a stored message and encodes it as a GetAttachmentEvent whose size
 * and bytes are read only when the encoder asks for them. execute decodes the requested name into
 * an item id, loads and expands that message, then calls getAttachmentMimePart, which splits the
 * same name again to find the body-part id. A missing item is logged as a warning and rethrown.
 * Any failure after the message is loaded is only logged, so the response then holds no attachment
 * event.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.GetAttachmentEvent;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.engine.actions.utils.AttachmentNameDecoder;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.Mime;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchItemException;

public class GetAttachmentAction implements Action {

  private final Mailbox                  mMailbox;
  private final Optional<String>         mAttachmentName;
  private final OperationContext         mOperationContext;
  private final MobileLogHelperFactory   mMobileLogHelperFactory;

  public GetAttachmentAction(Mailbox mailbox, Optional<String> attachmentName,
                             OperationContext operationContext, MobileLogHelperFactory mobileLogHelperFactory) {
    mMailbox = mailbox;
    mAttachmentName = attachmentName;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {
    // The attachment name must be present; the decoder derives from it the item id used both in
    // the log lines and in the lookup below.
    AttachmentNameDecoder attachmentNameDecoder = new AttachmentNameDecoder(mAttachmentName.getValue());

    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);

    mobileLogHelper.add("Fetching attachment of item ")
                   .add(attachmentNameDecoder.getItemId())
                   .add(" for ").addAccountName().info();

    Item item;

    // Only NoSuchItemException is caught here, to add a warning before rethrowing; every other
    // lookup error leaves execute unlogged.
    try {
      item = mMailbox.getItemById(mOperationContext, attachmentNameDecoder.getItemId().getItemId(), (byte) 5);
    } catch (NoSuchItemException e) {
      mobileLogHelper.add("Unable to get attachment of item ")
                     .add(attachmentNameDecoder.getItemId())
                     .add(" for ").addAccountName().add(". Item not found. ").warn();
      throw e;
    }

    Message message = item.toMessage();

    // Part lookup in getAttachmentMimePart runs on this expanded message, not on the raw one
    // returned by getMimeMessage.
    MimeMessage mimeOfMessage = Mime.expandMessage(message.getMimeMessage());

    try {
      final MimePart mimePart = getAttachmentMimePart(mimeOfMessage);

      // The provider keeps a reference to the chosen part and reads from it lazily; because these
      // overrides declare no checked exceptions, JavaMail's checked exceptions are wrapped in
      // RuntimeException.
      ContentProvider contentProvider = new ContentProvider() {
        @Override
        public long getContentSize() {
          try {
            // JavaMail returns -1 here when the part size cannot be determined, and that value is
            // passed on unchanged.
            return mimePart.getSize();
          } catch (MessagingException e) {
            throw new RuntimeException(e);
          }
        }

        @Override
        public InputStream getContent() {
          try {
            return mimePart.getInputStream();
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      };

      encoder.encode(writer, new GetAttachmentEvent(mimePart.getFileName(), contentProvider));
    } catch (Exception e) {
      mobileLogHelper.add("Unable to get attachment of item ")
                     .add(attachmentNameDecoder.getItemId())
                     .add(" for ").addAccountName().err(e);
    }
  }

  /**
   * Takes the third "/"-separated segment of the name as the body-part id, e.g. "x/y/2" gives "2";
   * "0" selects the whole message. A name with fewer than three segments throws
   * ArrayIndexOutOfBoundsException, and an unknown part id throws IOException; execute catches and
   * logs both.
   */
  private MimePart getAttachmentMimePart(MimeMessage message) throws MessagingException, IOException {
    String[] slittedName = mAttachmentName.getValue().split("/");
    String bodyPartId = slittedName[2];
    if ("0".equals(bodyPartId)) {
      return message;
    }
    MimePart mimePart = Mime.getMimePart(message, bodyPartId);
    if (mimePart != null) {
      return mimePart;
    }
    throw new IOException("Attachment not found: " + mAttachmentName.getValue());
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }

}
