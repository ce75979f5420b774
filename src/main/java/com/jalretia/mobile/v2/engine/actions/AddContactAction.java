/*
 * Handles a client's request to add a contact. It rejects empty data, lets ContactDataFixer adjust
 * the fields and gather attachments, creates the contact, records it in the sync state and encodes
 * an add response carrying the client id. The reported statuses are ProtocolError for empty data,
 * NotComplete when the mailbox throws a ZimbraException, and Success with the server id otherwise.
 * Exceptions of any other type, such as one from the fixer, propagate without a response being
 * written.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.AddResponseEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.ContactDataFixer;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Contact;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.exceptions.ZimbraException;

public class AddContactAction implements Action
{
  @Inject
  public AddContactAction(
      ContactDataFixer contactDataFixer,
      MobileLogHelperFactory mobileLogHelperFactory,
      @Assisted Mailbox mailbox,
      @Assisted SyncStateWritable syncState,
      @Assisted ItemId folderId,
      @Assisted ContactCommandData contactCommandData,
      @Assisted String clientId,
      @Assisted OperationContext operationContext)
  {
    mContactDataFixer = contactDataFixer;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mMailbox = mailbox;
    mSyncState = syncState;
    mFolderId = folderId;
    mContactCommandData = contactCommandData;
    mClientId = clientId;
    mOperationContext = operationContext;
  }

  @Override
  public String toString()
  {
    return (this.getClass().getSimpleName());
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    final MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);

    mobileLogHelper
        .add("Receiving new contact for ")
        .addAccountName()
        .addFolderName(" on address book ", mSyncState.getFolderId())
        .info();

    // Empty data stops here, before the fixer runs and before any mailbox write, and the response
    // carries no server id.
    if (mContactCommandData.isEmpty())
    {
      new AddResponseEvent(
          new Optional<String>(),
          new Optional<String>(mClientId),
          new Optional<ItemType>(ItemType.Contacts),
          SyncStatus.ProtocolError).encode(writer, encoder);
      return;
    }

    // The fixer fills this list alongside the fixed fields, and both are then handed to
    // ParsedContact.
    final List<Contact.ContactAttachment> attachmentList = new ArrayList<Contact.ContactAttachment>();
    final ContactCommandData fixedContactCommandData = mContactDataFixer.fixContactData(
        mContactCommandData,
        attachmentList
    );

    try
    {
      ParsedContact pc = new ParsedContact(fixedContactCommandData.getFields(), attachmentList);
      // The contact is created in the folder passed to the constructor, by its plain item id,
      // while the server id below takes its mountpoint from the sync state's folder; these are
      // separate inputs.
      Item item = mMailbox.createContact(mOperationContext, pc, mFolderId.getItemId());
      ItemId serverId = mSyncState.getFolderId().subItemId( item.getId() );

      // Records the new id, with the item's modified sequence and date, before the success
      // response is encoded.
      mSyncState.addItem(serverId, item.getModifiedSequence(), item.getDate());

      new AddResponseEvent(
          new Optional<String>(serverId.toString()),
          new Optional<String>(mClientId),
          new Optional<ItemType>(ItemType.Contacts),
          SyncStatus.Success
      ).encode(writer, encoder);
    }
    catch (ZimbraException e)
    {
      // Only ZimbraException is caught here, so nothing is recorded in the sync state for this
      // client id.
      mobileLogHelper
          .add("Failed to add a new contact for ")
          .addAccountName()
          .addFolderName(" on list ", mSyncState.getFolderId())
          .err(e);

      new AddResponseEvent(
          new Optional<String>(),
          new Optional<String>(mClientId),
          new Optional<ItemType>(ItemType.Contacts),
          SyncStatus.NotComplete
      ).encode(writer, encoder);
    }
  }

  private final ContactDataFixer mContactDataFixer;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final Mailbox mMailbox;
  private final SyncStateWritable mSyncState;
  /**
   * The target folder for the new contact, independent of the sync state's own folder id.
   */
  private final ItemId mFolderId;
  private final ContactCommandData mContactCommandData;
  private final String mClientId;
  private final OperationContext mOperationContext;

}
