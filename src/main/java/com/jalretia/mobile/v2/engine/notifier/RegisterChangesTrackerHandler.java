/*
 * Handles the registerChangesTracker link request. It reads the source and required account ids,
 * folder ids, heartbeat and a context object from the JSON, and rebuilds a Context from them. It
 * then finds the required account's mailbox and asks the changes collector to track it with a
 * tracker from the remote changes tracker factory. A parse or mailbox lookup failure writes a
 * header with ok false and the exception message, and tracking is never started in that case.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.requests.PlainTextClientRequestOperationParameters;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class RegisterChangesTrackerHandler implements ZxLinkRequestHandler
{
  public static final String ACTION = "registerChangesTracker";
  private final MailboxManager mMailboxManager;
  private final ChangesCollector mChangesCollector;
  private final RemoteChangesTrackerFactory         mRemoteChangesTrackerFactory;
  private final Provisioning mProvisioning;

  @Inject
  public RegisterChangesTrackerHandler(
      MailboxManager mailboxManager,
      ChangesCollector changesCollector,
      RemoteChangesTrackerFactory remoteChangesTrackerFactory,
      Provisioning provisioning
  )
  {
    mMailboxManager = mailboxManager;
    mChangesCollector = changesCollector;
    mRemoteChangesTrackerFactory = remoteChangesTrackerFactory;
    mProvisioning = provisioning;
  }

  @Override
  public boolean match( String action )
  {
    // Matching ignores case, so registerchangestracker also selects this handler.
    return ACTION.equalsIgnoreCase( action );
  }

  @Override
  public void exec( ZELinkStream stream, JSONObject request ) throws Exception
  {
    JSONObject response = new JSONObject();

    String requiredAccountId;
    String sourceAccountId;
    List<ItemId> folderToTrackList;
    long heartbeat;
    Account account;
    Account targetAccount;
    DeviceId deviceId;
    Context context;

    // A missing or mistyped field raises JSONException here and is answered with ok false;
    // exceptions of other types propagate out of exec.
    try {
      sourceAccountId = request.getString( "sourceAccount" );
      requiredAccountId = request.getString( "requiredAccount" );
      folderToTrackList = retrieveFolderList( request.getJSONArray( "foldersToTrack" ) );
      heartbeat = request.getLong( "heartbeat" );

      // The sourceAccount id becomes the Context's account and the requiredAccount id its target
      // account; the requiredAccount id also selects the mailbox below.
      account = mProvisioning.getAccountById( sourceAccountId );
      targetAccount = mProvisioning.getAccountById( requiredAccountId );

      JSONObject jsonObject = ( JSONObject ) request.get( "context" );

      deviceId = new DeviceId( jsonObject.getString( "deviceId" ) );
      // major and minor are both read from the nested easVersion object.
      int major = jsonObject.getJSONObject( "easVersion" ).getInt( "major" );
      int minor = jsonObject.getJSONObject( "easVersion" ).getInt( "minor" );

      JSONObject extraInfoJSONObject = jsonObject.getJSONObject( "extraInfo" );

      String itemId = extraInfoJSONObject.getString( "itemId" );
      boolean multipart = extraInfoJSONObject.getBoolean( "multipart" );
      String attachmentName = extraInfoJSONObject.getString( "attachmentName" );

      PlainTextClientRequestOperationParameters plainTextClientRequestOperationParameters =
              new PlainTextClientRequestOperationParameters(
                      attachmentName,
                      itemId,
                      true,
                      multipart
              );

      // The EasVersion string is major and minor joined with no separator: major 14 and minor 1
      // give "141". The deviceId field is read again here as a plain string.
      context = new Context(
          jsonObject.getString( "username" ),
          jsonObject.getString( "password" ),
          jsonObject.getString( "userAgent" ),
          jsonObject.getString( "commandType" ),
          jsonObject.getString( "deviceId" ),
          jsonObject.getString( "proxyIpAddress" ),
          jsonObject.getString( "originalIpAddress" ),
          jsonObject.getString( "deviceType" ),
          new EasVersion( "" + major + minor ),
          jsonObject.getString( "policyKey" ),
          plainTextClientRequestOperationParameters,
          account,
          targetAccount
      );
    }
    catch ( JSONException ex )
    {
      response.put( "ok", false );
      response.put( "exception", ex.getMessage() );
      stream.writeHeader( response );
      return;
    }

    Mailbox mailbox;
    try
    {
      // The mailbox is looked up by the requiredAccount id, and a ZimbraException is answered the
      // same way as a parse error.
      mailbox = mMailboxManager.getMailboxByAccountId( requiredAccountId );
    }
    catch ( ZimbraException ex )
    {
      response.put( "ok", false );
      response.put( "exception", ex.getMessage() );
      stream.writeHeader( response );
      return;
    }


    // The same folder list, heartbeat and context are passed both to the tracker factory and to
    // the collector.
    mChangesCollector.keepTrackFromRemote(
        mailbox.getAccount(),
        deviceId,
            mRemoteChangesTrackerFactory.create( mailbox, folderToTrackList, heartbeat, context),
        folderToTrackList,
        heartbeat,
        context
    );
    // ok true is written only after keepTrackFromRemote returns; if that call throws, this method
    // writes no header.
    response.put( "ok", true );
    stream.writeHeader( response );
  }



  private List<ItemId> retrieveFolderList( JSONArray foldersToTrack )
  {
    ArrayList<ItemId> folderList = new ArrayList<ItemId>();
    for ( Object aFoldersToTrack : foldersToTrack )
    {
      // Each array element is cast to String and parsed with ItemId.fromString, and the request
      // order is kept.
      folderList.add(ItemId.fromString((String) aFoldersToTrack));
    }
    return folderList;
  }
}
