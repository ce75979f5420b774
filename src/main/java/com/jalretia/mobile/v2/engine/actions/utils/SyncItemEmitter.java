/*
 * Writes one folder's changes since the last sync state to the client as encoded events, within
 * the collection window counted by WindowSizeCounter. emitChanges runs four phases in order:
 * modified items, new items, deleted items and soft-deleted items. Each phase stops and reports
 * true once the window is full, and the later phases are then skipped. Each phase updates the
 * writable sync state as it emits, adding sent items and removing deleted ones, so the next sync
 * resumes from there. A MoreAvailableEvent is sent either before the items or after them,
 * depending on the client family.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.AddNewCalendarEvent;
import com.jalretia.mobile.v2.as.events.AddNewContactEvent;
import com.jalretia.mobile.v2.as.events.AddNewEmailEvent;
import com.jalretia.mobile.v2.as.events.AddNewTaskEvent;
import com.jalretia.mobile.v2.as.events.ChangeCalendarEvent;
import com.jalretia.mobile.v2.as.events.ChangeContactEvent;
import com.jalretia.mobile.v2.as.events.ChangeEmailEvent;
import com.jalretia.mobile.v2.as.events.ChangeTaskEvent;
import com.jalretia.mobile.v2.as.events.DeleteEvent;
import com.jalretia.mobile.v2.as.events.Event;
import com.jalretia.mobile.v2.as.events.MoreAvailableEvent;
import com.jalretia.mobile.v2.as.events.SoftDeleteEvent;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProvider;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;
import com.jalretia.utils.IteratorAggregator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nullable;
import javax.mail.MessagingException;

import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchBlobException;
import org.openzal.zal.exceptions.NoSuchItemException;

public class SyncItemEmitter {

  private final ItemProviderFactory mItemProviderFactory;
  private final DeviceTracker mDeviceTracker;

  private final Mailbox mMailbox;

  private final OperationContext mOperationContext;

  private final ItemInformationExtractor mItemInformationExtractor;

  private final AsWriter mWriter;

  private final Encoder mEncoder;

  private final WindowSizeCounter mWindowSizeCounter;
  private final MobileLogHelper mMobileLogHelper;
  private final Context mContext;

  @Inject
  public SyncItemEmitter(
      ItemProviderFactory itemProviderFactory,
      ItemInformationExtractor itemInformationExtractor, DeviceTracker deviceTracker,
      @Assisted Mailbox mailbox,
      @Assisted OperationContext operationContext,
      @Nullable @Assisted AsWriter writer,
      @Assisted Encoder encoder,
      @Assisted WindowSizeCounter windowSizeCounter,
      @Assisted MobileLogHelper mobileLogHelper,
      @Assisted Context context
  ) {
    mItemProviderFactory = itemProviderFactory;
    mDeviceTracker = deviceTracker;
    mMailbox = mailbox;
    mOperationContext = operationContext;
    mItemInformationExtractor = itemInformationExtractor;

    mWriter = writer;
    mEncoder = encoder;

    mWindowSizeCounter = windowSizeCounter;
    mMobileLogHelper = mobileLogHelper;
    mContext = context;
  }

  /**
   * Report the client every change made to a container starting from last sync state.
   * Returns true when the window size limit was reached.
   */
  public boolean emitChanges(SyncStateWritable syncState, Folder folder)
      throws IOException, MessagingException {

    // The result of resetting bad items is handed to the item provider, so the provider's
    // iterators can take the reset into account.
    boolean badItemsCleared = syncState.resetBadItems("f05460b2622f19a08c3c5aef60d87e3fd37bff13");

    ItemProvider itemProvider = mItemProviderFactory
            .createItemProvider(mMailbox, mOperationContext, syncState, badItemsCleared, mContext);

    // Windows and LG phones get the MoreAvailableEvent before the items
    boolean sendMoreAvailableBefore = mContext.isWinFamily() || mContext.isLgPhone();

    // These clients get MoreAvailable ahead of the items. It is decided by counting pending items,
    // because the emit phases have not run yet.
    if (sendMoreAvailableBefore) {
      checkAndEmitMoreAvailable(itemProvider);
    }

    boolean limitReached = false;

    // Phases share the window counter, so an earlier phase can use up the space and the later ones
    // then do not run.
    if (!limitReached) {
      limitReached = emitModifiedItems(itemProvider, syncState, folder);
    }
    if (!limitReached) {
      limitReached = emitNewItems(itemProvider, syncState, folder);
    }
    if (!limitReached) {
      limitReached = emitDeletedItems(itemProvider, syncState, folder);
    }
    if (!limitReached) {
      limitReached = emitSoftDeletedItems(itemProvider, syncState, folder);
    }

    // Other clients learn about the remaining items only after the phases, and only when a phase
    // actually hit the limit.
    if (limitReached && !sendMoreAvailableBefore) {
      new MoreAvailableEvent().encode(mWriter, mEncoder);
    }

    return limitReached;
  }

  /**
   * Counts pending items across all four iterators against the space left. With 2 slots and 3
   * items, spaceLeft goes 1, 0, -1 and the event is sent; with 2 items it stops at 0 and nothing
   * is sent.
   */
  private void checkAndEmitMoreAvailable(ItemProvider itemProvider)
      throws IOException {
    IteratorAggregator<ItemInfo> it = new IteratorAggregator<>(
        itemProvider.newItemsIterator(),
        itemProvider.modifiedItemsIterator(),
        itemProvider.deletedItemsIterator(),
        itemProvider.softdeletedItemsIterator()
    );
    int spaceLeft = mWindowSizeCounter.getCollectionSpaceLeft();
    while (it.hasNext() && spaceLeft >= 0) {
      --spaceLeft;
      it.next();
    }
    if (spaceLeft < 0) {
      new MoreAvailableEvent().encode(mWriter, mEncoder);
    }
  }

  private boolean emitSoftDeletedItems(
      ItemProvider itemProvider,
      SyncStateWritable syncState,
      Folder folder
  )
      throws IOException, MessagingException {
    ArrayList<ItemId> deletedItemIdList = new ArrayList<>();

    Iterator<ItemInfo> it = itemProvider.softdeletedItemsIterator();
    while (it.hasNext()) {
      // Space is checked before each item is taken, so an item that does not fit stays pending for
      // the next sync.
      if (!mWindowSizeCounter.collectionHasSpaceLeft()) {
        return true;
      }
      ItemInfo itemInfo = it.next();
      ItemId itemId = getItemId(itemInfo, syncState);
      // The item leaves the sync state before its event is written, so an IOException from the
      // writer can leave it removed but never reported.
      syncState.removeItem(itemId);
      emitSoftDeletedItem(itemId);
      deletedItemIdList.add(itemId);
    }
    if (!deletedItemIdList.isEmpty()) {
      mMobileLogHelper
          .add("Sending soft deleted items ").addList(deletedItemIdList)
          .add(" from ").add(folder.getPath())
          .add(" for ").addAccountName()
          .info();
    }
    return false;
  }

  private boolean emitDeletedItems(
      ItemProvider itemProvider,
      SyncStateWritable syncState,
      Folder folder
  ) throws IOException, MessagingException {
    ArrayList<ItemId> deletedItemIdList = new ArrayList<>();
    Iterator<ItemInfo> it = itemProvider.deletedItemsIterator();
    while (it.hasNext()) {
      if (!mWindowSizeCounter.collectionHasSpaceLeft()) {
        return true;
      }
      ItemInfo itemInfo = it.next();
      ItemId itemId = getItemId(itemInfo, syncState);
      syncState.removeItem(itemId);
      emitDeletedItem(itemId);
      deletedItemIdList.add(itemId);
    }
    if (!deletedItemIdList.isEmpty()) {
      mMobileLogHelper
          .add("Sending deleted items ").addList(deletedItemIdList)
          .add(" from ").add(folder.getPath())
          .add(" for ").addAccountName()
          .info();
    }
    return false;
  }

  private boolean emitModifiedItems(
      ItemProvider itemProvider,
      SyncStateWritable syncState,
      Folder folder
  )
      throws IOException, MessagingException {
    ArrayList<ItemId> modifiedItemList = new ArrayList<>();
    Iterator<ItemInfo> it = itemProvider.modifiedItemsIterator();
    while (it.hasNext()) {
      // A full window returns true before next() is called, so the item is not consumed.
      if (!mWindowSizeCounter.collectionHasSpaceLeft()) {
        return true;
      }

      Item item;

      ItemInfo itemInfo = it.next();
      // Items that vanished after listing are skipped without using space or touching the sync
      // state.
      try {
        item = mMailbox
                .getItemById(mOperationContext, itemInfo.itemId, folder.getDefaultView());
      } catch (NoSuchItemException ex) {
        // Some items might disappear between our list request and our item request. So it is safe to
        // ignore these NOT found items
        continue;
      }

      ItemId itemId = getItemId(itemInfo, syncState);

      // emitModifiedItem returns early on some conversion errors without counting. An unchanged
      // counter shows that nothing was sent, so the item is left out of the sync state and the
      // log.
      int spaceLeft = mWindowSizeCounter.getCollectionSpaceLeft();
      emitModifiedItem(itemId, item, folder);
      if (mWindowSizeCounter.getCollectionSpaceLeft() == spaceLeft) {
        continue;
      }
      syncState.addItem(itemId, item.getModifiedSequence(), item.getDate());
      modifiedItemList.add(itemId);
    }
    if (!modifiedItemList.isEmpty()) {
      mMobileLogHelper
          .add("Sending modified items ").addList(modifiedItemList)
          .add(" from ").add(folder.getPath())
          .add(" for ").addAccountName()
          .info();
    }
    return false;
  }

  private boolean emitNewItems(
      ItemProvider itemProvider,
      SyncStateWritable syncState,
      Folder folder
  )
      throws IOException, MessagingException {
    // Recorded whenever the new-item phase is reached, even if there are no new items.
    mDeviceTracker.updateLastProtocolUsage(mContext, mMailbox);
    ArrayList<ItemId> newItemsList = new ArrayList<>();
    Iterator<ItemInfo> it = itemProvider.newItemsIterator();
    while (it.hasNext()) {
      if (!mWindowSizeCounter.collectionHasSpaceLeft()) {
        return true;
      }

      Item item;

      ItemInfo itemInfo = it.next();
      try {
        item = mMailbox
                .getItemById(mOperationContext, itemInfo.itemId, folder.getDefaultView());
      } catch (NoSuchItemException ex) {
        // Some items might disappear between our list request and our item request. So it is safe to
        // ignore these NOT found items
        continue;
      }

      ItemId itemId = getItemId(itemInfo, syncState);

      // The item enters the sync state only after its event is written. A failure marks it as a
      // bad item instead, so it is not simply retried as new.
      try {
        emitNewItem(itemId, item, folder);
        syncState.addItem(itemId, item.getModifiedSequence(), item.getDate());
        newItemsList.add(itemId);
      } catch (NoSuchBlobException ex) {
        syncState.addBadItem(itemId);
        mMobileLogHelper.add("Unable to send item ").add(itemInfo.itemId).add(" from folder ")
            .add(folder.getPath()).add(") ").add(" account ").addAccountName()
            .add(": Cannot find MIME data in the server")
            .warn();
      } catch (IOException ex) {
        // Write failures are not per-item problems, so they abort the whole emit instead of
        // marking the item bad.
        throw ex;
      } catch (Exception ex) {
        syncState.addBadItem(itemId);
        mMobileLogHelper.add("Unable to send item ").add(itemInfo.itemId).add(" from folder ")
            .add(folder.getPath()).add(") ").add(" account ").addAccountName()
            .err(ex);
      }
    }
    if (!newItemsList.isEmpty()) {
      mMobileLogHelper
          .add("Sending new items ").addList(newItemsList)
          .add(" from ").add(folder.getPath())
          .add(" for ").addAccountName()
          .info();
    }
    return false;
  }

  /**
   * For a folder reached through a mountpoint, the client-facing id pairs the item id with the
   * mountpoint id, so it can be told apart from a local item with the same number.
   */
  private ItemId getItemId(ItemInfo itemInfo, SyncStateReadable syncState) {
    if (syncState.getFolderId().hasMountpoint()) {
      return new ItemId(itemInfo.getItemId(), syncState.getFolderId().getMountpointId());
    } else {
      return new ItemId(itemInfo.getItemId());
    }
  }

  /**
   * Each event counts one slot of the window before it is encoded.
   */
  private void emitSoftDeletedItem(ItemId itemId) throws IOException {
    mWindowSizeCounter.inc();
    new SoftDeleteEvent(itemId.toString()).encode(mWriter, mEncoder);
  }

  private void emitDeletedItem(ItemId itemId) throws IOException {
    mWindowSizeCounter.inc();
    new DeleteEvent(itemId.toString()).encode(mWriter, mEncoder);
  }

  /**
   * Builds the add event for the item's type. The counter goes up only when an event is actually
   * encoded, because a task whose recurrence cannot be converted is logged and skipped.
   */
  private void emitNewItem(ItemId itemId, Item item, Folder folder)
      throws IOException, MessagingException, FrequencyTypeNotYetImplementedError {
    Event event;
    switch (item.getType()) {
      case 5: // message
      case 16: // chat
        event = new AddNewEmailEvent(
            itemId.toString(),
            mItemInformationExtractor.extractInfo(mMailbox, mOperationContext,
                item.toMessage(), itemId
            )
        );
        break;
      case 6: // contact
        event = new AddNewContactEvent(
            itemId.toString(),
            mItemInformationExtractor.extractInfo(item.toContact())
        );
        break;
      case 11: // appointment
        event = new AddNewCalendarEvent(
            itemId.toString(),
            mItemInformationExtractor
                .extractInfo(mOperationContext, folder, item.toAppointment())
        );
        break;
      case 15: // task
        try {
          event = new AddNewTaskEvent(
              itemId.toString(),
              mItemInformationExtractor.extractInfo(item.toTask())
          );
        } catch (FrequencyTypeNotYetImplementedError e) {
          ZELog.mobile.err(Utils.exceptionToString(e));
          return;
        }
        break;
      default:
        // Message, chat, contact, appointment and task are the only supported types; emitNewItems
        // catches this exception and marks the item bad.
        throw new UnsupportedOperationException("Unsupported item type " + item.getType());
    }
    mWindowSizeCounter.inc();
    event.encode(mWriter, mEncoder);
  }

  /**
   * Like emitNewItem but builds change events. Appointment and task conversion errors are logged
   * and return without counting, which emitModifiedItems detects through the counter.
   */
  private void emitModifiedItem(ItemId itemId, Item item, Folder folder)
      throws IOException, MessagingException {
    Event event;
    switch (item.getType()) {
      case 5: // message
      case 16: // chat
        event = new ChangeEmailEvent(
            itemId.toString(),
            mItemInformationExtractor
                .extractInfo(mMailbox, mOperationContext, item.toMessage(), itemId)
        );
        break;
      case 6: // contact
        event = new ChangeContactEvent(
            itemId.toString(),
            mItemInformationExtractor.extractInfo(item.toContact())
        );
        break;
      case 11: // appointment
        try {
          event = new ChangeCalendarEvent(
              itemId.toString(),
              mItemInformationExtractor
                  .extractInfo(mOperationContext, folder, item.toAppointment())
          );
        } catch (FrequencyTypeNotYetImplementedError e) {
          ZELog.mobile.err(Utils.exceptionToString(e));
          return;
        } catch (IllegalArgumentException e) {
          ZELog.mobile.err(Utils.exceptionToString(e));
          return;
        }
        break;
      case 15: // task
        try {
          event = new ChangeTaskEvent(
              itemId.toString(),
              mItemInformationExtractor.extractInfo(item.toTask())
          );
        } catch (FrequencyTypeNotYetImplementedError e) {
          ZELog.chat.err(Utils.exceptionToString(e));
          return;
        } catch (IllegalArgumentException e) {
          ZELog.mobile.err(Utils.exceptionToString(e));
          return;
        }
        break;
      default:
        throw new UnsupportedOperationException("Unsupported item type " + item.getType());
    }
    mWindowSizeCounter.inc();
    event.encode(mWriter, mEncoder);
  }
}
