/*
 * Reads the item through the mailbox and dispatches on its numeric type. For message types,
 * ItemInformationExtractor builds one EmailEventData, which is encoded twice: as an ItemOperations
 * fetch response and as an email fetch response. Both failure catches go through encodeStatus,
 * which writes the same pair of responses in the same order but with only a status and no data.
 * The item id string keys every response, and the operation context given at construction is used
 * both for the lookup and for extraction.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.mobile.v2.as.events.ItemOperationMailFetchResponse;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;

import java.io.IOException;

import javax.mail.MessagingException;

import org.openzal.zal.Appointment;
import org.openzal.zal.Contact;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Task;
import org.openzal.zal.exceptions.NoSuchItemException;

/**
 * Fetches one item by id and encodes its data. A failure is logged and answered with a status for
 * the item: NotFound for a missing item, ServerError for any other failure.
 */
public class FetchAction implements Action
{
  private final ItemId                      mItemId;
  private final ItemInformationExtractor    mItemInformationExtractor;
  private final Mailbox                     mMailbox;
  private final OperationContext            mOperationContext;
  private final MobileLogHelperFactory      mMobileLogHelperFactory;

  public FetchAction(
    final ItemId itemId,
    ItemInformationExtractor itemInformationExtractor,
    Mailbox mailbox,
    OperationContext operationContext,
    MobileLogHelperFactory mobileLogHelperFactory

  )
  {
    mItemId = itemId;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mItemInformationExtractor = itemInformationExtractor;
    mMailbox = mailbox;
    mOperationContext = operationContext;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder)
    throws Exception
  {
    // A new log helper is created on each call, tied to this mailbox and operation context.
    final MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox,mOperationContext);
    mobileLogHelper
      .add("Fetching item ")
      .add(mItemId.toString())
      .add(" for ")
      .addAccountName()
      .info();

    try
    {
      // This lookup raises NoSuchItemException for an unknown id, which maps to NotFound below.
      final Item item = mMailbox.getItemById(mOperationContext, mItemId.getItemId(), (byte) -1);
      // Types 4, 5 and 16 share the message path. Any type not listed throws, and the generic
      // catch below logs it and answers ServerError.
      switch (item.getType())
      {
        case 4:
        case 5:
        case 16:
          encodeMessage(writer, encoder, item.toMessage());
          break;
        case 6:
          encodeContact(item.toContact());
          break;
        case 11:
          encodeAppointment(item.toAppointment());
          break;
        case 15:
          encodeTask(item.toTask());
          break;
        default:
          throw new RuntimeException();
      }
    }
    catch (NoSuchItemException ex)
    {
      // Logged at error without the exception. The two statuses are paired for the two response
      // kinds: NotFound for ItemOperations and ObjectNotFound for the email fetch.
      mobileLogHelper
        .add("Unable to fetch item ")
        .add(mItemId.toString())
        .add(" for ")
        .addAccountName()
        .add(" item not found.")
        .err();
      encodeStatus(writer, encoder, ItemOperationsResponseStatus.NotFound, SyncStatus.ObjectNotFound);
    }
    catch (Exception ex)
    {
      // Catches every other exception and answers ServerError on both responses. This includes the
      // RuntimeException from an unlisted type and the IOException or MessagingException from
      // extraction or encoding.
      mobileLogHelper
        .add("Unable to fetch item ")
        .add(mItemId.toString())
        .add(" for ")
        .addAccountName()
        .err(ex);
      encodeStatus(writer, encoder, ItemOperationsResponseStatus.ServerError, SyncStatus.ServerError);
    }
  }

  /**
   * Like encodeMessage, writes the status both ways: an ItemOperations fetch response with no
   * data, then an email fetch response with no data.
   */
  private void encodeStatus(
    final AsWriter writer,
    final Encoder encoder,
    ItemOperationsResponseStatus status,
    SyncStatus syncStatus
  )
    throws IOException
  {
    new ItemOperationMailAttachmentFetchResponse(
      new ItemOperationFetchEventData(status, mItemId.toString())
    ).encode(writer, encoder);
    new EmailFetchResponseEvent(
      mItemId.toString(),
      syncStatus,
      new Optional<EmailEventData>()
    ).encode(writer, encoder);
  }

  private void encodeTask(Task message)
  {
  }

  private void encodeContact(Contact message)
  {
  }

  private void encodeAppointment(Appointment message)
  {
  }

  /**
   * Extraction runs once, and the same EmailEventData goes into both responses. The ItemOperations
   * response is written first, then the email fetch response with Success, matching the order that
   * encodeStatus uses.
   */
  private void encodeMessage(final AsWriter writer, final Encoder encoder, Message message)
    throws IOException, MessagingException
  {
    final EmailEventData emailEventData = mItemInformationExtractor
      .extractInfo(mMailbox, mOperationContext, message, mItemId);

    new ItemOperationMailFetchResponse(
      new ItemOperationFetchEventData(ItemOperationsResponseStatus.Success, mItemId.toString()),
      emailEventData
    ).encode(writer, encoder);
    new EmailFetchResponseEvent(
      mItemId.toString(),
      SyncStatus.Success,
      new Optional<EmailEventData>(emailEventData)
    ).encode(writer, encoder);
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }
}
