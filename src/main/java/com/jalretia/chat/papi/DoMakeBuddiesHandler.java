/*
 * Makes every member of the group named by the "list" parameter a buddy of every other member. It
 * sends createGroupRelationships to each configured server, merges the accounts skipped by all
 * servers and adds up the usersInvolved counts. Unlike DoAddBuddiesHandler, it replies ok even
 * when no server answered, and then reports 0 users with an empty skipped set.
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DoMakeBuddiesHandler extends ZEPAPIHandler
{
  private final ConfigAccessor mConfigAccessor;
  private final ChatModuleSwitches mChatModuleSwitches;
  private final ZEClientHelper mClientHelper;

  @Inject
  public DoMakeBuddiesHandler(
    ConfigAccessor configAccessor,
    ChatModuleSwitches chatModuleSwitches,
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

    String group = context.getParameter("list");

    int usersInvolved = 0;
    // A set, so an account skipped by several servers is listed once. Example: two servers both
    // skipping the same account give one entry.
    Set<String> skippedUsers = new HashSet<String>();

    if(!mChatModuleSwitches.getModuleSwitch().isOn() ) {
      return encodeError(new ServerNotRunningError());
    }

    ZELinkStream stream = null;

    JSONObject request = new JSONObject();
    request.put("module", "ZxChat");
    request.put("action", "createGroupRelationships");
    request.put("group", group);
    request.put("zxlink", true);

    for( String host : mConfigAccessor.getServerList() ) {
      try {
        stream = mClientHelper.sendRequestTo(request, host);
        JSONObject result = stream.getJSON();

        // The JSON array is used directly as a List and added to the set.
        List list = result.getJSONArray("skippedAccounts");
        skippedUsers.addAll(list);

        // Example: replies of 3 and 2 produce the message "5 users correctly added…". A host that
        // throws ZxError contributes neither count nor skipped accounts.
        usersInvolved += result.getInt("usersInvolved");
      } catch( ZxError ze ) {
        ZELog.core.warn("Failed to communicate with "+host);
      } finally {
        if( stream != null ) stream.close();
      }
    }

    JSONObject informations = new JSONObject();
    informations.put("skipped", skippedUsers);
    informations.put("message", "" + usersInvolved + " users correctly added to each others' buddy list.");

    resp.setOk().setResponse(informations);
    return resp;
  }
}
