/*
 * Forwards publisher callbacks for a remote registration to a RemoteChangesReporter. New changes
 * and already pending changes both go to reportChanges with the source account, remote account and
 * device id. Abort and timeout both end in reportTimeout, so the reporter receives the same call
 * for either. onPostRegistration does nothing, so registering returns without suspending anything.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.List;

public class RemoteChangeObserver implements ChangesObserver
{
  private final RemoteChangesReporter mRemoteChangesReporter;
  private final String mSourceAccountId;
  private final String mRemoteAccountId;
  private final DeviceId mDeviceId;
  private final List<ItemId> mFolderInfoList;

  public RemoteChangeObserver( RemoteChangesReporter remoteChangesReporter, String sourceAccountId,
                               String remoteAccountId, DeviceId deviceId, List<ItemId> folderInfoList )
  {
    mRemoteChangesReporter = remoteChangesReporter;
    mSourceAccountId = sourceAccountId;
    mRemoteAccountId = remoteAccountId;
    mDeviceId = deviceId;
    mFolderInfoList = folderInfoList;
  }

  @Override
  public void onChange( List<ItemId> folderChanges )
  {
    mRemoteChangesReporter.reportChanges( mSourceAccountId, mRemoteAccountId, mDeviceId, folderChanges );
  }

  @Override
  public void onPreviousChanges( List<ItemId> folderChanges ) throws Exception
  {
    mRemoteChangesReporter.reportChanges( mSourceAccountId, mRemoteAccountId, mDeviceId, folderChanges );
  }

  @Override
  public boolean hasCollection( ItemId collectionId )
  {
    for ( ItemId folderInfo : mFolderInfoList )
    {
      // The collection id is parsed again from its string form before it is compared with each
      // watched folder.
      if ( folderInfo.equals( ItemId.fromString( collectionId.toString() ) ) )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onAbort()
  {
    mRemoteChangesReporter.reportTimeout();
  }

  @Override
  public void onTimeout()
  {
    mRemoteChangesReporter.reportTimeout();
  }

  @Override
  public void onPostRegistration()
  {

  }
}
