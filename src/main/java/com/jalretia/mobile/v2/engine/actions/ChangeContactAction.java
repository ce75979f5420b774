/*
 * Applies a client's contact change to the stored contact and records the result in the sync
 * state. The current contact is loaded first. The client data is then normalized by
 * ContactDataFixer and merged with the stored contact and its attachments. The merged
 * ParsedContact is written back, and the contact is re-read so its new modified sequence and date
 * can be added to the sync state. If the contact is missing or the modify fails, the error is
 * logged and nothing is written to the response or the sync state.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MergeContactData;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.ContactDataFixer;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Contact;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

public class ChangeContactAction implements Action
{
  private final MergeContactData          mMergeContactData;
  private final MobileLogHelperFactory    mMobileLogHelperFactory;
  private final Mailbox                   mMailbox;
  private final SyncStateWritable         mSyncState;
  private final ItemId                    mItemId;
  private final ContactCommandData        mContactCommandData;
  private final OperationContext          mOperationContext;
  private final ContactDataFixer          mContactDataFixer;

  @Inject
  public ChangeContactAction(
    ContactDataFixer contactDataFixer,
    MergeContactData mergeContactData,
    MobileLogHelperFactory mobileLogHelperFactory,
    @Assisted Mailbox mailbox,
    @Assisted SyncStateWritable syncState,
    @Assisted ItemId itemId,
    @Assisted ContactCommandData contactCommandData,
    @Assisted OperationContext operationContext
  )
  {
    mContactDataFixer = contactDataFixer;
    mMergeContactData = mergeContactData;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mMailbox = mailbox;
    mSyncState = syncState;
    mItemId = itemId;
    mContactCommandData = contactCommandData;
    mOperationContext = operationContext;
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    // A fresh log helper is made on each execute call, tied to this mailbox and operation context.
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper.add("Receiving changes on contact ").add(mItemId.toString())
    .add(" for ").addAccountName()
    .addFolderName(" on address book ", mSyncState.getFolderId()).info();

    Contact currentContact;
    try
    {
      currentContact = mMailbox.getContactById(mOperationContext, mItemId.getItemId());
    }
    catch (NoSuchItemException ex)
    {
      mobileLogHelper.add("Unable to find contact ").add(mItemId.toString())
      .add(" for ").addAccountName()
      .addFolderName(" on address book ", mSyncState.getFolderId()).err(ex);

      // A missing contact ends the action quietly: no response is encoded and the sync state keeps
      // its old entry for this item.
      return;
    }

    // Starts empty and is passed to the fixer and then to the merge, next to the stored contact's
    // own attachments.
    List<Contact.ContactAttachment> attachmentList = new ArrayList<>();
    ContactCommandData fixedContactCommandData = mContactDataFixer.fixContactData(mContactCommandData, attachmentList);

    // The sync state's supported set goes into the merge along with the stored contact, the fixed
    // client data and both attachment lists.
    ParsedContact parsedContact = mMergeContactData.mergeData(currentContact, fixedContactCommandData, currentContact.getAttachments(), attachmentList, mSyncState.getSupported());

    try
    {
      // The modify uses the request's operation context.
      mMailbox.modifyContact(mOperationContext, mItemId.getItemId(), parsedContact);

      // Re-read after the modify because the currentContact object loaded earlier still holds the
      // values from before the change. Recording those would store a stale modified sequence.
      currentContact = mMailbox.getContactById(mOperationContext, mItemId.getItemId());

      mSyncState.addItem(mItemId, currentContact.getModifiedSequence(), currentContact.getDate());
    }
    catch (ZimbraException e)
    {
      mobileLogHelper.add("Unable to modify contact ").add(mItemId.toString())
      .add(" for ").addAccountName()
      .addFolderName(" on address book ", mSyncState.getFolderId()).err(e);
    }
  }
}
