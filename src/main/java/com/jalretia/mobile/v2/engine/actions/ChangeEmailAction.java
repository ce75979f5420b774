/*
 * Applies a client's change to an email message's categories, read state and follow-up flag, then
 * records the message's new modified sequence in the sync state. The message is loaded first. If
 * it does not exist the action logs and returns. Tags are upserted first, then the unread flag is
 * altered, then the flagged bit is set or cleared. Finally the message is re-read so the sync
 * state gets its post-change sequence and date. Any ZimbraException during these steps is logged
 * and swallowed.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailFlagData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Flag;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

public class ChangeEmailAction implements Action
{
  private final Mailbox                   mMailbox;
  private final SyncStateWritable         mSyncState;
  private final ItemId                    mItemId;
  private final MailCommandData           mMailCommandData;
  private final UpsertTagsAction          mUpsertTagsAction;
  private final OperationContext          mOperationContext;
  private final MobileLogHelperFactory    mMobileLogHelperFactory;

  public ChangeEmailAction(
    Mailbox mailbox,
    SyncStateWritable syncState,
    ItemId itemId,
    MailCommandData mailCommandData,
    UpsertTagsAction upsertTagsAction,
    OperationContext operationContext,
    MobileLogHelperFactory mobileLogHelperFactory
  )
  {
    mMailbox = mailbox;
    mSyncState = syncState;
    mItemId = itemId;
    mMailCommandData = mailCommandData;
    mUpsertTagsAction = upsertTagsAction;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper.add("Receiving changes on message ").add(mItemId.toString())
    .add(" for ").addAccountName()
    .addFolderName(" on folder ", mSyncState.getFolderId()).info();

    final Message item;

    try
    {
      item = mMailbox.getMessageById(mOperationContext, mItemId.getItemId());
    }
    catch (NoSuchItemException e)
    {
      mobileLogHelper.add("Unable to change message, message not found: ").add(mItemId.toString())
      .add(" for ").addAccountName()
      .addFolderName(" on folder ", mSyncState.getFolderId()).err();
      // A missing message is logged without an exception and the action ends. No response is
      // written and the sync state is not touched.
      return;
    }

    try
    {
      // Categories are applied before the read and flag changes, all within the same try block.
      mUpsertTagsAction.upsertTags(mMailCommandData.getCategories(), item, mMailbox, mOperationContext);

      Optional<Boolean> isReadParameter = mMailCommandData.getRead();
      // Only changes something when the client's read value equals the current unread state. For
      // example, read=true on an unread message gives true == true, so UNREAD is turned off.
      // Read=true on a message that is already read gives true == false, so nothing is done.
      if (
        isReadParameter.hasValue() && isReadParameter.getValue() == item.isUnread()
        )
      {
        mMailbox.alterTag(mOperationContext, item.getId(), (byte) 5, Flag.ID_UNREAD, !isReadParameter.getValue());
      }

      Optional<MailFlagData> flagParameter = mMailCommandData.getFlagData();

      if (flagParameter.hasValue())
      {
        Optional<Integer> statusParameter = flagParameter.getValue().getFlagStatus();
        if (statusParameter.hasValue())
        {
          int status = statusParameter.getValue();
          // A positive status, such as 2, ORs BITMASK_FLAGGED into the existing bitmask. A status
          // of 0 masks that bit off. Negative values change nothing.
          if (status > 0)
          {
            int newFlags = item.getFlagBitmask() | Flag.BITMASK_FLAGGED;
            mMailbox.setFlags(mOperationContext, item.getId(), (byte) 5, newFlags);
          }
          else if (status == 0)
          {
            int newFlags = item.getFlagBitmask() & (~Flag.BITMASK_FLAGGED);
            mMailbox.setFlags(mOperationContext, item.getId(), (byte) 5, newFlags);
          }
        }
        else
        {
          int newFlags = item.getFlagBitmask() & (~Flag.BITMASK_FLAGGED);
          mMailbox.setFlags(mOperationContext, item.getId(), (byte) 5, newFlags);
        }
      }

      // Re-read so the recorded modified sequence and date reflect the tag, unread and flag
      // changes made above.
      final Message newMessage = mMailbox.getMessageById(mOperationContext, mItemId.getItemId());
      mSyncState.addItem(mItemId, newMessage.getModifiedSequence(), newMessage.getDate());
    }
    catch(ZimbraException e)
    {
      mobileLogHelper.add("Unable to modify message ").add(mItemId.toString())
      .add(" for ").addAccountName()
      .addFolderName(" on folder ", mSyncState.getFolderId()).err(e);
    }
  }
}
