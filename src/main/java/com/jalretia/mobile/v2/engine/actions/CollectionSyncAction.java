/*
 * Synchronizes one folder for a device. It logs the request, starts sync tracking on the mailbox
 * and records the mailbox's last change id before any item is emitted. If the folder exists and
 * the sync state has an original, a SyncItemEmitter writes the folder's changes to the response.
 * When the window limit is reached, the state is only flagged as partial. Otherwise the recorded
 * change id becomes the new sequence and pending change notifications for this account, device and
 * folder are cleared.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.factories.SyncItemEmitterFactory;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.SyncItemEmitter;
import com.jalretia.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchItemException;

public class CollectionSyncAction implements Action
{
  private final SyncItemEmitterFactory mSyncItemEmitterFactory;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final ChangesCollector mChangesCollector;
  private final Mailbox mMailbox;
  private final OperationContext mOperationContext;
  private final ItemId mFolderId;
  private final long mTimeWindow;
  private final WindowSizeCounter mWindowSizeCounter;
  private final SyncStateWritable mSyncState;
  private final Context mContext;


  @Inject
  public CollectionSyncAction(
      SyncItemEmitterFactory syncItemEmitterFactory,
      MobileLogHelperFactory mobileLogHelperFactory,
      ChangesCollector changesCollector,
      @Assisted Mailbox mailbox,
      @Assisted OperationContext operationContext,
      @Assisted ItemId folderId,
      @Assisted WindowSizeCounter windowSizeCounter,
      @Assisted SyncStateWritable syncState,
      @Assisted Context context)
  {
    mSyncItemEmitterFactory = syncItemEmitterFactory;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mChangesCollector = changesCollector;
    mMailbox = mailbox;
    mOperationContext = operationContext;
    mSyncState = syncState;
    mFolderId = folderId;
    mContext = context;
    // The time window comes from the sync state passed in, not from a separate argument, so it
    // always matches that state.
    mTimeWindow = mSyncState.getTimeWindow();
    mWindowSizeCounter = windowSizeCounter;
  }

  @Override
  public String toString()
  {
    return "CollectionSyncAction";
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper
        .add("Asked synchronization for folder ")
        .addFolderName(mFolderId)
        .add(" for ")
        .addAccountName()
        .add(". Time window used: ")
        .add(mTimeWindow / (1000L * 60 * 60 * 24))
        .add(" days.")
        .info();

    mMailbox.beginTrackingSync();
    // This is read before emitting, so the sequence stored later reflects the mailbox as it was
    // when this sync started.
    int lastSequence = mMailbox.getLastChangeID();
    Folder folder = null;

    try
    {
      folder = mMailbox.getFolderById(mOperationContext, mFolderId.getItemId());
    }
    catch (NoSuchItemException ex)
    {
      mobileLogHelper
          .add("Unable to find folder: ")
          .add(mFolderId.toString())
          .add(" for ")
          .addAccountName()
          .warn();
      // A missing folder ends the action after a warning. Nothing is written to the response and
      // the sync state is left untouched.
      return;
    }

    // Without an original, nothing is emitted and neither the sequence nor the partial flag is
    // changed.
    if(mSyncState.hasOriginal())
    {
      SyncItemEmitter itemEmitter = mSyncItemEmitterFactory.create(
              mMailbox,
              mOperationContext,
              writer,
              encoder,
              mWindowSizeCounter,
              mobileLogHelper,
              mContext
          );

      boolean limitReached = itemEmitter.emitChanges(mSyncState, folder);
      if(limitReached)
      {
        // The sequence is not advanced and pending changes are kept, so the next sync request
        // picks up the rest of the changes.
        mSyncState.setIsPartiallySynchronized(true);
      }
      else
      {
        mSyncState.setSequence(lastSequence);
        mSyncState.setIsPartiallySynchronized(false);
        // Runs only after a complete emission, so notifications are dropped only once the device
        // has received every change.
        clearPendingChanges();
      }
    }
  }

  private void clearPendingChanges()
  {
    // Pending changes are keyed by account id and device id, and cleared only for this folder.
    ObserverKey key
        = new ObserverKey(mContext.getAccount().getId(), new DeviceId(mContext.getDeviceId()));
    mChangesCollector.clearPendingChanges(key, mFolderId);
  }
}
