/*
 * Dumps every chat user with its relationships as JSON for an admin API request. handle walks all
 * users through the user provider with a visitor. For each user, the visitor appends its address
 * and an array of buddy address and relationship type pairs to a shared array. That array is then
 * wrapped as response.users in the reply, and it is complete only after visitAllUsers returns.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.UserVisitor;
import com.jalretia.newchat.db.providers.UserProvider;

public class DoShowBuddiesHandler extends ZEPAPIHandler
{
  private final UserProvider mUserProvider;

  @Inject
  public DoShowBuddiesHandler(UserProvider aUserProvider)
  {
    mUserProvider = aUserProvider;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // Declared final so the anonymous visitor can append to it from inside visitUser.
    final JSONArray userList = new JSONArray();

    mUserProvider.visitAllUsers(new UserVisitor()
    {
      public void visitUser(User aUser)
      {
        JSONObject userJSON = new JSONObject();
        userJSON.put("name", aUser.getAddress().toString());

        JSONArray relationshipList = new JSONArray();
        for(Relationship relationship : aUser.getRelationships())
        {
          JSONObject relationshipJSON = new JSONObject();
          relationshipJSON.put("buddy", relationship.getBuddyAddress().toString());
          relationshipJSON.put("type", relationship.getType().toString());
          relationshipList.put(relationshipJSON);
        }
        userJSON.put("relationships", relationshipList);

        userList.put(userJSON);
      }
    });


    // The reply has the shape
    // {"response":{"users":[{"name":…,"relationships":[{"buddy":…,"type":…}]}]}}. A user with no
    // relationships gets an empty relationships array.
    JSONObject response = new JSONObject();
    response.put("users", userList);

    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
