/*
 * Asks the mail host of a mountpoint's owner for the folder hierarchy behind that mountpoint and
 * returns it as SyncFolderData. The request is a JSON message that names the owner, the requesting
 * account and the mountpoint's ids and name. An unknown owner or a reply without "ok" true gives
 * an empty set, and a malformed reply raises a RuntimeException. The reply stream is closed
 * whatever the outcome.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.engine.utils.SyncFolderData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.Provisioning;

@Singleton
public class RemoteFolderRetriever
{
  private final Provisioning mProvisioning;
  private final ZEClientHelper mClientHelper;

  @Inject
  public RemoteFolderRetriever(
      Provisioning provisioning,
      ZEClientHelper clientHelper
  )
  {
    mProvisioning = provisioning;
    mClientHelper = clientHelper;
  }

  public Set<SyncFolderData> getRemoteFolderForAccount(@NotNull Mountpoint remoteFolder, @NotNull String requestAccountId)
      throws ZxError
  {
    // When no account is found for the owner, an empty set is returned and no request is sent.
    Account account = mProvisioning.getAccountById( remoteFolder.getOwnerId() );
    if(account == null)
    {
      return Collections.emptySet();
    }

    JSONObject request = new JSONObject();
    request.put( "module", "ZxMobile" );
    request.put( "zxlink", Boolean.valueOf(true) );
    request.put( "action", "remoteFolderHierarchy" );
    request.put( "accountId", account.getId() );
    request.put( "requesterAccountId", requestAccountId );
    request.put( "folderId", remoteFolder.getRemoteId() );
    request.put( "mountpointId", remoteFolder.getId() );
    request.put( "mountpointParentId", remoteFolder.getParentId() );
    request.put( "mountpointName", remoteFolder.getName() );
    ZELinkStream sentStream = mClientHelper.sendRequestTo(
        request,
        account.getMailHost()
    );
    try
    {
      try
      {
        Set<SyncFolderData> remoteFolderList = new HashSet<>();
        JSONObject json = sentStream.getJSON();
        // A missing "ok" field counts as false, and the result is then an empty set rather than an
        // error.
        boolean ok = json.optBoolean("ok", false);

        if(ok)
        {
          JSONArray folders = json.getJSONArray("folders");

          for(Object folder : folders)
          {
            // Each array element is cast to JSONObject, so an element of any other kind fails with
            // a ClassCastException.
            SyncFolderData folderData = new SyncFolderData( (JSONObject) folder );
            remoteFolderList.add( folderData );
          }
        }

        return remoteFolderList;
      }
      catch( JSONException e )
      {
        throw new RuntimeException( e );
      }
    } finally {
      // The stream is closed on every path, including the JSONException rethrow.
      sentStream.close();
    }
  }
}
