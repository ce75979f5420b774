/*
 * Moves one item into a target folder and encodes an ItemMovedEvent with the outcome. Both ids
 * arrive as strings and are parsed with ItemId.fromString. A ZimbraException from the move is
 * logged and reported as InvalidDestination; otherwise Success is reported.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.ZimbraException;

public class MoveItemsAction implements Action {

  private final Mailbox                mMailbox;
  private final String                 mItemId;
  private final String                 mCollectionId;
  private final OperationContext       mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;

  public MoveItemsAction(Mailbox mailbox,
                         String itemId,
                         String collectionId,
                         OperationContext operationContext,
                         MobileLogHelperFactory mobileLogHelperFactory) {
    mMailbox = mailbox;
    mItemId = itemId;
    mCollectionId = collectionId;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {

    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox);

    // The collection id is parsed here for the log line, outside the try, so an exception from
    // that parse propagates and no event is encoded.
    mobileLogHelper
        .add("Moving the item ").add(mItemId).addFolderName(" to folder ", ItemId.fromString(mCollectionId))
        .add(" for ").addAccountName()
        .info();


    try {
      ItemId itemId       = ItemId.fromString(mItemId);
      ItemId collectionId = ItemId.fromString(mCollectionId);
      // Only the numeric item parts of both ids are passed to the move.
      mMailbox.move(mOperationContext, itemId.getItemId(), (byte) -1, collectionId.getItemId());
    } catch (ZimbraException ex) {

      mobileLogHelper
          .add("Unable to move the item ").add(mItemId).addFolderName(" to folder ", ItemId.fromString(mCollectionId))
          .add(" for ").addAccountName()
          .err(ex);
      // Both id arguments of the event are the original item id string.
      new ItemMovedEvent(mItemId,
                         mItemId,
                         ItemMovedEvent.Status.InvalidDestination)
          .encode(writer, encoder);
      // Returning here keeps the Success event below from also being encoded.
      return;
    }

    new ItemMovedEvent(mItemId,
                       mItemId,
                       ItemMovedEvent.Status.Success)
        .encode(writer, encoder);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }
}
