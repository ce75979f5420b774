/*
 * Returns the buddy list of one account, either from the local chat database or by forwarding the
 * request to the mail host that owns the account. handle resolves the account through
 * provisioning. If the account exists and lives on another server, it sends a getBuddyList request
 * for the ZxChat module to that host over a link stream, then copies the remote ok flag and
 * response into its reply. Otherwise it reads the user's relationships locally and returns them
 * keyed by the account name. Once opened, the stream is closed in a finally block.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.util.Collection;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class GetBuddyListHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ZEClientHelper mClientHelper;
  private final UserProvider mUserProvider;

  @Inject
  public GetBuddyListHandler(
    Provisioning provisioning,
    ZEClientHelper clientHelper,
    UserProvider userProvider)
  {
    mProvisioning = provisioning;
    mClientHelper = clientHelper;
    mUserProvider = userProvider;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String account = context.getParameter("account");

    // A null result from provisioning does not end the request; the else branch then tries the
    // local chat database.
    Account user = mProvisioning.getAccountByName(account);

    if( user != null && !mProvisioning.onLocalServer(user) )
    {
      JSONObject request = new JSONObject();
      request.put("module", "ZxChat");
      request.put("action", "getBuddyList");
      request.put("account", account);
      request.put("origin", context.newOrigin("PAPI"));


      ZELinkStream stream = null;
      try
      {
        stream = mClientHelper.sendRequestTo(request, user.getMailHost());

        // optBoolean falls back to false when the remote reply has no ok field.
        boolean result = stream.getJSON().optBoolean("ok", false);
        JSONObject response = stream.getJSON().getJSONObject("response");

        resp.json().put("ok",       result);
        resp.json().put("response", response);
      }
      catch (Exception ex)
      {
        // Any failure while forwarding is rethrown unchecked, with the account and target host in
        // the message. It is therefore not turned into an error response here, unlike the local
        // branch.
        throw new RuntimeException(
          "Cannot retrieve account " + account + " from " +
            user.getMailHost() + ": " + ex.getMessage()
        );
      }
      finally
      {
        if (stream != null)
        {
          stream.close();
        }
      }
      return resp;
    }
    else
    {
      try
      {
        final User                  buddy               = mUserProvider.getUser(new SpecificAddress(account));
        final Collection<Relationship> relationshipList = buddy.getRelationships();

        final JSONArray array = new JSONArray();
        for(Relationship relationship : relationshipList)
        {
          JSONObject obj = new JSONObject();
          obj.put("friend", relationship.getBuddyAddress().toString());
          obj.put("nickname", relationship.getBuddyNickname());
          obj.put("status", relationship.getType().toString());
          obj.put("group", relationship.getGroup());
          array.put(obj);
        }

        resp.json().put("ok", true);
        // Local replies have the shape
        // {"ok":true,"response":{"<account>":[{"friend","nickname","status","group"}…]}}, where
        // status holds the relationship type. An account with no relationships gives an empty
        // array.
        resp.json().put("response", new JSONObject().put(account, array));
      }
      catch (ChatDbException e)
      {
        // A chat database failure is reported as a missing account rather than as a database
        // error.
        return encodeError(new UnableToFindAccountError(account));
      }
    }
    return resp;
  }

}
