/*
 * Deletes one item for a device request, or moves it instead when the move flag is set and the
 * item is not yet in trash. A successful change and a missing item both end with a Success
 * DeleteResponseEvent, a ZimbraException ends with ServerError, and any other exception propagates
 * with nothing written.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.DeleteResponseEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

public class DeleteItemAction implements Action
{
  private final ItemId                 mItemId;
  private final Mailbox                mMailbox;
  /**
   * When true, an item outside trash is moved rather than deleted; an item already in trash is
   * deleted either way.
   */
  private final boolean                mMoveInTrash;
  private final OperationContext       mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;

  public DeleteItemAction(
    ItemId itemId, Mailbox mailbox, boolean moveInTrash,
    OperationContext operationContext,
    MobileLogHelperFactory mMobileLogHelperFactory
  )
  {
    mItemId = itemId;
    mMailbox = mailbox;
    mMoveInTrash = moveInTrash;
    mOperationContext = operationContext;
    this.mMobileLogHelperFactory = mMobileLogHelperFactory;
  }

  @Override
  public void execute(
    AsWriter writer, Encoder encoder
  )
    throws Exception
  {
    final MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper
      .add("Deleting item ")
      .add(mItemId.toString())
      .add(" for ")
      .addAccountName()
      .info();

    try
    {
      // The trash check reads the item with a new operation context from the mailbox, while the
      // move or delete uses the request's context. A missing item makes this lookup throw
      // NoSuchItemException before anything is changed.
      if (mMoveInTrash && !mMailbox.getItemById(mMailbox.newOperationContext(), mItemId.getItemId(), (byte) -1)
        .inTrash())
      {
        mMailbox.move(mOperationContext, mItemId.getItemId(), (byte) -1, 3);
      }
      else
      {
        mMailbox.delete(mOperationContext, mItemId.getItemId(), (byte) -1);
      }
    }
    catch (NoSuchItemException ex)
    {
      // A missing item is treated as already deleted: it is logged at info, and the code after the
      // try then answers Success.
      mobileLogHelper
        .add("Unable to delete item ")
        .add(mItemId.toString())
        .add(" for ")
        .addAccountName()
        .add(". Item not found.")
        .info();
    }
    catch (ZimbraException ex)
    {
      mobileLogHelper
        .add("Unable to delete item ")
        .add(mItemId.toString())
        .add(" for ")
        .addAccountName()
        .warn(ex);
      new DeleteResponseEvent(
        new Optional<String>(mItemId.toString()),
        SyncStatus.ServerError
      ).encode(writer, encoder);
      // The return keeps the Success event below from also being written.
      return;
    }
    new DeleteResponseEvent(
      new Optional<String>(mItemId.toString()),
      SyncStatus.Success
    ).encode(writer, encoder);
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }
}
