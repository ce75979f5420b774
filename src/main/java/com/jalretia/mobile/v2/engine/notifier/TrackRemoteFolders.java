/*
 * Registers change tracking on remote servers for mountpoint folders. track resolves each
 * mountpoint's owner account with MountpointResolver and groups the folders by that account. It
 * then sends one "registerChangesTracker" ZxLink request per account to that account's mail host,
 * carrying source and required account ids, the folders, the heartbeat and the context. Folders
 * that are not mountpoints, or that cannot be resolved, are skipped. Each registration's result is
 * ignored by track; failures are only logged.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.factories.MountpointResolver;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;

@Singleton
public class TrackRemoteFolders
{
  private final MailboxManager            mMailboxManager;
  private final MountpointResolver        mMountpointResolver;
  private final ZxLinkStreamProvider      mStreamProvider;

  @Inject
  public TrackRemoteFolders(
    MailboxManager mailboxManager,
    MountpointResolver mountpointResolver,
    ZxLinkStreamProvider streamProvider )
  {
    mMailboxManager = mailboxManager;
    mMountpointResolver = mountpointResolver;
    mStreamProvider = streamProvider;
  }

  public void track(
    Account account,
    DeviceId deviceId,
    List<ItemId> folderToTrackList,
    long heartbeat,
    Context context )
  {
    // The local mailbox is needed to resolve each mountpoint to its owning account.
    Mailbox mailbox = mMailboxManager.getMailboxByAccount( account );

    // For folders 1 (plain), 10 and 11 (mountpoints of account X) and 12 (an unresolved
    // mountpoint), the map is {X: [10, 11]}. An empty map sends no requests.
    Map<Account, List<ItemId>> folderToTrackByAccount = splitFoldersByAccount( mailbox, folderToTrackList );
    // HashMap iteration order is unspecified, so the order of requests across accounts is too.
    for( Map.Entry<Account, List<ItemId>> entry : folderToTrackByAccount.entrySet() )
    {
      ZELog.mobile.info( "Registering ping to " + entry.getKey().getName() + " for " + entry.getValue().toString() );
      sendRemoteRegistration( account, entry.getKey(), entry.getValue(), heartbeat, context );
    }
  }

  private Map<Account, List<ItemId>> splitFoldersByAccount( Mailbox localMailbox, List<ItemId> folderToTrackList )
  {
    Map<Account, List<ItemId>> foldersByAccountMap = new HashMap<>();
    for( ItemId folderInfo : folderToTrackList )
    {
      if( !folderInfo.hasMountpoint() )
      {
        continue;
      }

      Account remoteAccount = mMountpointResolver.resolve( localMailbox, folderInfo );
      if( remoteAccount == null )
      {
        continue;
      }

      // Folders of one remote account collect into a single list, which becomes one request.
      if( foldersByAccountMap.containsKey( remoteAccount ) )
      {
        List<ItemId> folderInfoList = foldersByAccountMap.get( remoteAccount );
        folderInfoList.add( folderInfo );
        foldersByAccountMap.put( remoteAccount, folderInfoList );
      }
      else
      {
        List<ItemId> folderInfoList = new ArrayList<>();
        folderInfoList.add( folderInfo );
        foldersByAccountMap.put( remoteAccount, folderInfoList );
      }
    }
    return foldersByAccountMap;
  }

  private boolean sendRemoteRegistration(
    Account localAccount,
    Account remoteAccount,
    List<ItemId> foldersToTrackList,
    long heartbeat,
    Context context )
  {
    try
    {
      JSONObject request = new JSONObject();
      request.put( "zxlink", "true" );
      request.put( "module", "ZxMobile" );
      request.put( "action", "registerChangesTracker" );
      request.put( "sourceAccount", localAccount.getId() );
      request.put( "requiredAccount", remoteAccount.getId() );
      request.put( "foldersToTrack", foldersToTrackList );
      request.put( "heartbeat", Long.valueOf( heartbeat ) );
      request.put( "context", context );

      // Unlike the change report, this request goes to the remote account's mail host.
      ZELinkStream stream = mStreamProvider.getStreamTo( remoteAccount.getMailHost() );
      try
      {
        stream.writeHeader( request );
        stream.writeEndOfPacket();

        // With no reply packet the stream is closed and false is returned; the finally block still
        // pushes it back.
        if( !stream.readPacket() )
        {
          ZELog.mobile.info("Unable to register ping to remote server " + remoteAccount.getMailHost() );
          stream.close();
          return false;
        }

        JSONObject response = stream.getJSON();
        // A reply without "ok" counts as a failed registration.
        return response.optBoolean( "ok", false );
      }
      catch(Exception ex)
      {
        stream.close();
        // The rethrown exception is caught below, logged, and turned into false.
        throw ex;
      }
      finally{
        // Runs on every path, including after close and after a return from the try block.
        mStreamProvider.pushStream( stream, remoteAccount.getMailHost() );
      }
    }
    catch (Exception e)
    {
      ZELog.mobile.warn( "Unable to track remote changes for " + remoteAccount.getName() );
      ZELog.mobile.debug( Utils.exceptionToString( e ) );
      return false;
    }
  }
}
