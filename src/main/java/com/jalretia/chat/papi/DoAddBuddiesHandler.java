/*
 * Makes two users buddies on every configured server. It refuses with ServerNotRunningError when
 * the chat module switch is off. Otherwise it sends one createBuddiesRelationship request to each
 * server and succeeds if at least one of them answers.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.chat.services.ChatModuleSwitches;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ServerNotRunningError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

public class DoAddBuddiesHandler extends ZEPAPIHandler
{
  private final ConfigAccessor mConfigAccessor;
  private final ChatModuleSwitches mChatModuleSwitches;
  private final ZEClientHelper mClientHelper;

  @Inject
  public DoAddBuddiesHandler(
    ChatModuleSwitches chatModuleSwitches,
    ConfigAccessor configAccessor,
    ZEClientHelper clientHelper
  )
  {
    mConfigAccessor = configAccessor;
    mChatModuleSwitches = chatModuleSwitches;
    mClientHelper = clientHelper;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String user1 = context.getParameter("user1");
    String user2 = context.getParameter("user2");
    // The nicknames default to an empty string, while user1 and user2 have no default.
    String user1nick = context.getParameter("user1nick", "");
    String user2nick = context.getParameter("user2nick", "");

    if(!mChatModuleSwitches.getModuleSwitch().isOn() ) {
      return encodeError(new ServerNotRunningError());
    }

    int usersInvolved = 0;
    boolean anyAnswered = false;

    ZELinkStream stream = null;

    JSONObject request = new JSONObject();
    request.put("module", "ZxChat");
    request.put("action", "createBuddiesRelationship");
    JSONObject buddies = new JSONObject();
    // The buddies object maps each address to its nickname. If user1 equals user2, the second put
    // overwrites the first, leaving a single entry.
    buddies.put(user1, user1nick);
    buddies.put(user2, user2nick);
    request.put("buddies", buddies);
    request.put("zxlink", true);

    // A host that fails is logged and skipped. An error is returned if no server answered.
    for( String host : mConfigAccessor.getServerList() ) {
      try {
        stream = mClientHelper.sendRequestTo(request, host);
        JSONObject result = stream.getJSON();

        // The counts are added up across hosts. Example: replies of 2 and 0 give 2. A host whose
        // request throws ZxError adds nothing.
        usersInvolved += result.getInt("usersInvolved");
        anyAnswered = true;
      } catch( ZxError ze ) {
        ZELog.core.warn("Failed to communicate with "+host);
      } finally {
        if( stream != null ) stream.close();
      }
    }

    if( !anyAnswered ) {
      return encodeError(new ServerNotRunningError());
    }

    // The message names both users, whatever counts the servers reported.
    resp.setMessage("Users " + user1 + " and " + user2 + " are now buddies.");
    resp.setOk();
    return resp;
  }

}
