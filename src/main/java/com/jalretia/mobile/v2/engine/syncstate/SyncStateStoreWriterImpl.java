/*
 * Stores sync states as mailbox config sections keyed ZXM_<folder>_<device>, the layout
 * SyncStateStoreReaderImpl reads back. writeSyncState goes through the mailbox's raw config call.
 * The two reset methods instead delete rows directly from zimbra.mailbox_metadata over their own
 * connection, commit, and close it in finally.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.engine.ItemId;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.lib.ZimbraDatabase;

@Singleton
public class SyncStateStoreWriterImpl implements SyncStateStoreWriter
{
  @Inject
  public SyncStateStoreWriterImpl(
    SyncStateEncoderDecoder syncStateEncoderDecoder
  )
  {
    mSyncStateEncoderDecoder = syncStateEncoderDecoder;
    // Created here rather than injected, so the reset methods always use the platform connection
    // provider.
    mConnectionProvider = new ZimbraConnectionProvider();
  }

  private String createSyncStateMetadataKey( DeviceId deviceId, ItemId folderId )
  {
    return "ZXM_" + folderId.toString() + "_" + deviceId.getDatabaseRepresentation();
  }

  @Override public void writeSyncState(
    Mailbox rawMbox, DeviceId deviceId, SyncStateWritable syncStateWritable
  )
  {
    // The new Metadata carries only the encoded state, under sState.
    final Metadata newMetadata = new Metadata();
    newMetadata.put(
      sState,
      mSyncStateEncoderDecoder.encode(syncStateWritable)
    );
    try
    {
      rawMbox.rawSetConfig(
        createSyncStateMetadataKey( deviceId, syncStateWritable.key().getFolderId() ),
        newMetadata.toString()
      );
    }
    catch (SQLException e)
    {
      // Wrapped as unchecked, since the interface method declares no SQLException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void resetDeviceState(Mailbox mailbox, DeviceId deviceId) throws SQLException {
    Connection connection = null;
    try
    {
      connection = mConnectionProvider.getConnection();
      PreparedStatement stmt = connection.prepareStatement(
        "DELETE FROM zimbra.mailbox_metadata WHERE mailbox_id=? AND section like ?"
      );
      int pos = 1;
      stmt.setInt(pos++, mailbox.getId());
      // Matches every folder's section for this device: ZXM_, any folder text, then _ and the
      // device representation.
      stmt.setString( pos++, "ZXM_%_" + deviceId.getDatabaseRepresentation() );
      stmt.executeUpdate();
      connection.commit();
    }
    finally
    {
      // Runs on success and failure alike; a null connection means getConnection itself failed.
      if( connection != null )
      {
        connection.close();
      }
    }
  }

  @Override
  public void resetAccountState(Mailbox mailbox) throws SQLException {
    Connection connection = null;
    try
    {
      connection = mConnectionProvider.getConnection();
      // Deletes only the ZXM_ sync state sections of the mailbox.
      PreparedStatement stmt = connection.prepareStatement(
        "DELETE FROM zimbra.mailbox_metadata WHERE mailbox_id=? AND section like ?"
      );
      int pos = 1;
      stmt.setInt(pos++, mailbox.getId());
      // Matches every sync state section of the mailbox, across all devices and folders.
      stmt.setString( pos++, "ZXM_%" );
      stmt.executeUpdate();
      connection.commit();
    }
    finally
    {
      if( connection != null )
      {
        connection.close();
      }
    }
  }

  private final SyncStateEncoderDecoder mSyncStateEncoderDecoder;
  private ZimbraDatabase.ConnectionProvider mConnectionProvider;
  /**
   * Must equal SyncStateStoreReaderImpl.sState, the entry the reader decodes.
   */
  public static final String sState = "state";
}
