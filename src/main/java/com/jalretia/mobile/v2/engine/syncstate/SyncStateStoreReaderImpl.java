/*
 * Reads sync states from mailbox config sections named ZXM_<folder>_<device>, each stored as
 * Metadata whose sState entry holds the encoded states. Both typed reads load that entry and throw
 * UnableToFindSyncState when it is empty. Otherwise they decode it into a list and pick one state,
 * either by latest modification or by exact key. An initial key skips storage and yields a fresh
 * empty state.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.lib.Clock;

@Singleton
public class SyncStateStoreReaderImpl implements SyncStateStoreReader
{
  @Inject
  public SyncStateStoreReaderImpl(
    SyncStateEncoderDecoder syncStateEncoderDecoder,
    Clock clock
  )
  {
    mSyncStateEncoderDecoder = syncStateEncoderDecoder;
    mClock = clock;
  }

  /**
   * Must build the same section name as SyncStateStoreWriterImpl, or reads miss what was written;
   * the writer's reset patterns also depend on this layout.
   */
  private String createSyncStateMetadataKey( DeviceId deviceId, ItemId folderId )
  {
    return "ZXM_"+ folderId.toString() + "_" + deviceId.getDatabaseRepresentation();
  }

  private Metadata getMetadataFromDb( Mailbox mailbox, DeviceId deviceId, ItemId folderId )
  {
    try
    {
      // SQLException is rethrown unchecked, so callers see a RuntimeException rather than a
      // declared error.
      return new Metadata( mailbox.rawGetConfig( createSyncStateMetadataKey(deviceId, folderId)));
    }
    catch (SQLException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public SyncStateReadable readMostRecentSyncState(
    Mailbox mailbox,
    DeviceId deviceId,
    ItemId folderId
    )
    throws UnableToDecodeSyncState, UnableToFindSyncState
  {
    Metadata syncStateContainer = readRawSyncState( mailbox, deviceId, folderId );

    // The "" default turns a missing entry into the empty-data case below.
    final String data = syncStateContainer.get( sState, "" );
    if( data.isEmpty() )
    {
      throw new UnableToFindSyncState(deviceId.getDatabaseRepresentation() + "_" + folderId.toString());
    }
    SyncStateReadable mostRecent = null;
    List<SyncStateReadable> syncStates = mSyncStateEncoderDecoder.decode( data );
    for (SyncStateReadable syncState : syncStates) {
      // Strict greater-than keeps the first decoded state on equal timestamps: with states
      // modified at 100, 250 and 250, the first 250 wins.
      if (mostRecent == null || syncState.getLastModification() > mostRecent.getLastModification()) {
        mostRecent = syncState;
      }
    }
    // Reached when the entry decodes to an empty list.
    if( mostRecent == null )
    {
      throw new UnableToFindSyncState(deviceId.getDatabaseRepresentation() + "_" + folderId.toString());
    }
    return mostRecent;
  }

  @Override
  public SyncStateReadable readSyncState(
    Mailbox mailbox,
    DeviceId deviceId,
    SyncStateKey syncKey,
    ItemId folderId
    )
    throws UnableToDecodeSyncState, UnableToFindSyncState
  {
    // Initial keys never touch storage, so a device starting over gets a fresh empty state even
    // when an old one is stored.
    if( syncKey.isInitial() )
    {
      return createInitialSyncState(mailbox, folderId);
    }
    else if( !syncKey.getFolderId().equals(folderId))
    {
      // A key issued for another folder is treated as unknown, which makes the client resync
      // instead of mixing folder states.
      ZELog.mobile.warn("Inconsistent folder id " + folderId.toString() + " and SyncKey folder " + syncKey.getFolderId().toString() + ", asking for a resync" );
      throw new UnableToFindSyncState(syncKey.toString());
    }
    Metadata syncStateContainer = readRawSyncState( mailbox, deviceId, syncKey.getFolderId() );

    final String data = syncStateContainer.get( sState, "" );
    if( data.isEmpty() )
    {
      throw new UnableToFindSyncState(syncKey.toString());
    }
    List<SyncStateReadable> syncStates = mSyncStateEncoderDecoder.decode( data );
    // Matching uses SyncStateKey.equals; if no decoded state has the key, the loop falls through
    // to the throw.
    for( SyncStateReadable syncStateReadable : syncStates )
    {
      if( syncStateReadable.key().equals(syncKey) )
      {
        return syncStateReadable;
      }
    }
    throw new UnableToFindSyncState(syncKey.toString());
  }

  /**
   * The new state has no items or bad items, sequence 0, time window 0, no supported fields and no
   * partial sync, and lastModification is set to now. Folder type: id 0 gives -1 without any
   * folder lookup, and id 14 gives 16 whatever its view. Any other folder gets 5 if its default
   * view is -1, and otherwise its default view.
   */
  private SyncStateReadable createInitialSyncState(Mailbox mailbox, ItemId folderId)
  {
    final SyncStateKey key = SyncStateKey.createSyncKey(mailbox.getAccountId(), folderId);
    byte folderType;
    if( folderId.getItemId() == 0)
    {
      // item 0 has no folder, so no type
      folderType = -1;
    }
    else
    {
      folderType =
        mailbox.getFolderById(mailbox.newOperationContext(), folderId.getItemId()).getDefaultView();
      // folders without a default view get type 5
      if( folderType == -1 )
      {
        folderType = 5;
      }
      // item 14 is always given type 16
      if( folderId.getItemId() == 14 )
      {
        folderType = 16;
      }
    }
    return new SyncStateReadableImpl(key, Collections.<ItemId, ItemStatus>emptyMap(), Collections.<ItemId>emptySet(), folderType, "f05460b2622f19a08c3c5aef60d87e3fd37bff13", 0, mClock.now(), 0L, false, new SupportedSync(), false);
  }

  @Override
  public Metadata readRawSyncState(
    Mailbox mailbox,
    DeviceId deviceId,
    ItemId folderId
  )
  throws UnableToDecodeSyncState
  {
    return getMetadataFromDb(mailbox, deviceId, folderId);
  }

  @Override
  public Map<String, SyncStateReadable> readAllSyncStates(Mailbox mailbox, String deviceId)
  {
    throw new UnsupportedOperationException();
  }

  private final SyncStateEncoderDecoder mSyncStateEncoderDecoder;
  private final Clock mClock;
  /**
   * Metadata entry name; must equal SyncStateStoreWriterImpl.sState.
   */
  public static final String sState = "state";
}
