/*
 * Removes every buddy relationship of the user named by the "user" parameter, with the user loaded
 * through UserProvider. Any exception thrown during removal is turned into
 * UnableToClearChatUserFromDBError. Relationships removed before the failure are not restored
 * here.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToClearChatUserFromDBError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;

public class DoCleanBuddyHandler extends ZEPAPIHandler
{

  private UserProvider mUserProvider;

  @Inject
  public DoCleanBuddyHandler(UserProvider userProvider)
  {
    mUserProvider = userProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    SpecificAddress userAddress = new SpecificAddress(context.getParameter("user"));

    // The lookup sits outside the try, so an exception from getUser propagates instead of becoming
    // UnableToClearChatUserFromDBError.
    User user = mUserProvider.getUser(userAddress);

    try {
      for (Relationship relationship : user.getRelationships()) {
        // Each relationship is removed by its buddy's address.
        user.removeRelationship(relationship.getBuddyAddress());
      }

      resp.json().put("response", "User " + user + " cleared from database.");
      resp.setOk();

      return resp;
    } catch (Exception e) {
      return encodeError(resp, new UnableToClearChatUserFromDBError(user));
    }
  }
}
