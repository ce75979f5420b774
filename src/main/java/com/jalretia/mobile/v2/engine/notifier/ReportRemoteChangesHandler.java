/*
 * Receiving side of the "reportRemoteChanges" ZxLink action that RemoteChangesReporter sends. exec
 * parses the account ids, device id and folder list from the request header, logs them, replies
 * with ok true, and then passes the folders to the ChangesCollector. The collector gets a
 * one-entry map keyed by an ObserverKey of the source account id and the device id.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

@Singleton
public class ReportRemoteChangesHandler implements ZxLinkRequestHandler
{
  /**
   * Shared with RemoteChangesReporter, which puts it in the request's "action" field.
   */
  public static final String ACTION = "reportRemoteChanges";
  private final Provisioning mProvisioning;
  private final ChangesCollector mChangesCollector;

  @Inject
  public ReportRemoteChangesHandler(
    Provisioning provisioning,
    ChangesCollector changesCollector )
  {
    mProvisioning = provisioning;
    mChangesCollector = changesCollector;
  }

  @Override
  public boolean match( String action )
  {
    return ACTION.equals( action );
  }

  @Override
  public void exec( ZELinkStream stream, JSONObject jsonObject ) throws Exception
  {
    JSONObject response = new JSONObject();
    String accountId;
    String remoteAccountId;
    DeviceId deviceId;
    List<ItemId> folderChangesList;

    try
    {
      accountId = jsonObject.getString( "accountId" );
      remoteAccountId = jsonObject.getString( "remoteAccountId" );
      deviceId = new DeviceId( jsonObject.getString( "deviceId" ) );
      folderChangesList = retrieveFolderList( jsonObject.getJSONArray( "folderChanges" ) );
    }
    catch ( JSONException ex )
    {
      // A request with a missing or mistyped field gets no reply at all.
      return;
    }

    Account account = mProvisioning.getAccountById( accountId );
    Account remoteAccount = mProvisioning.assertAccountById( remoteAccountId );

    ZELog.mobile.info( "Receiving changes from shared folder of " + remoteAccount.getName() + " for " +
      account.getName() + ": " + folderChangesList.toString() );

    // The reply is written before the collector is notified, so the sender's wait does not include
    // delivery to observers.
    response.put( "ok", Boolean.valueOf( true ) );
    stream.writeHeader( response );
    stream.writeEndOfPacket();

    // Keyed by the source account id from the request, not by the remote account.
    ObserverKey observerKey = new ObserverKey( accountId, deviceId );
    mChangesCollector.notifyFilteredChange(
      Collections.singletonMap( observerKey, folderChangesList )
    );
  }

  private List<ItemId> retrieveFolderList( JSONArray foldersToTrack )
  {
    ArrayList<ItemId> folderList = new ArrayList<>();
    for( Object obj : foldersToTrack )
    {
      // Each element is cast to String and parsed by ItemId.fromString. A non-string element
      // throws ClassCastException, which the JSONException handler does not catch, so it leaves
      // exec.
      folderList.add( ItemId.fromString( (String)obj ) );
    }
    return folderList;
  }
}
