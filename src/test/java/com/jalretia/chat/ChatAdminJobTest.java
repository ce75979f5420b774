/*
 * Runs chat admin actions by building a ZEPAPIContext for each call and handing it straight to the
 * handler the chat module registers for that action name, then reading the JSON answer. Each test
 * gets its own ChatFixture, so every test starts on an empty chat database. makeBuddies writes a
 * friendship through the EventManager, and each removal action that follows is checked against a
 * fresh getBuddyList. The friendship is rebuilt before each step because every step empties the
 * list.
 */
package com.jalretia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.operations.AcceptFriend;
import com.jalretia.newchat.operations.AddFriend;
import com.jalretia.newchat.operations.ChatOperation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openzal.zal.Provisioning;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat admin actions (zxsuite chat ...) through the handlers of the module.
 */
public class ChatAdminJobTest
{
  /**
   * Built again before every test and stopped after it, so no buddy state carries over from one
   * test to the next.
   */
  private ChatFixture mFixture;

  @Before
  public void setUp() throws Exception
  {
    mFixture = new ChatFixture();
  }

  @After
  public void tearDown() throws Exception
  {
    mFixture.stop();
  }

  /**
   * Parameters come in name/value pairs: run("getBuddyList", "account", "a@x") gives the map
   * {account=a@x}. An odd count reads past the array and throws ArrayIndexOutOfBoundsException.
   */
  private JSONObject run(String action, String... parameters) throws Exception
  {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < parameters.length; i += 2)
    {
      map.put(parameters[i], parameters[i + 1]);
    }
    ZEPAPIContext context = new ZEPAPIContext(
      "test", ChatModule.MODULE_NAME, action, map, null, true, true, false, null, mFixture.get(Provisioning.class)
    );
    // The handler is looked up by the action name alone, so the test reaches it without going
    // through module routing.
    ZEPAPIResponse response = mFixture.mModule.getHandlerProvider().getHandler(action).handle(context);
    return response.json();
  }

  private void makeBuddies()
  {
    SpecificAddress admin = new SpecificAddress(ChatFixture.sAdmin);
    SpecificAddress user = new SpecificAddress(ChatFixture.sUser);
    // Both operations go in one list, with the accept placed after the add it answers, so the pair
    // ends as an ACCEPTED friendship on both sides.
    mFixture.get(EventManager.class).execOperations(Arrays.<ChatOperation>asList(
      new AddFriend(EventId.randomUUID(), admin, user, "User", "Team"),
      new AcceptFriend(user, admin)
    ));
  }

  @Test
  public void statusAndBuddyActions() throws Exception
  {
    assertEquals("running", run("getServerStatus").getJSONObject("response").getString("server_status"));
    assertTrue(run("getAccountStatus", "account", ChatFixture.sUser).getJSONObject("response").has("status_list"));
    // An unknown account comes back as an error object in the JSON answer, not as a thrown
    // exception.
    assertTrue(run("getBuddyList", "account", "nosuch@example.com").getJSONObject("error").toString().contains("UNABLE_TO_FIND_ACCOUNT"));

    makeBuddies();
    String list = run("getBuddyList", "account", ChatFixture.sAdmin).toString();
    assertTrue(list.contains(ChatFixture.sUser) && list.contains("ACCEPTED"));

    run("doRemoveBuddies", "user1", ChatFixture.sAdmin, "user2", ChatFixture.sUser);
    // The buddy array is keyed by the account asked about, so an empty array means the friendship
    // is gone from that side.
    assertEquals(0, run("getBuddyList", "account", ChatFixture.sAdmin).getJSONObject("response").getJSONArray(ChatFixture.sAdmin).length());

    makeBuddies();
    run("doCleanBuddy", "user", ChatFixture.sUser);
    assertEquals(0, run("getBuddyList", "account", ChatFixture.sUser).getJSONObject("response").getJSONArray(ChatFixture.sUser).length());

    makeBuddies();
    // The clear runs only with iamsure=true, and its message is checked word for word.
    assertEquals("Database cleared.", run("doClearChatDB", "iamsure", "true").getString("message"));
    assertEquals(0, run("getBuddyList", "account", ChatFixture.sAdmin).getJSONObject("response").getJSONArray(ChatFixture.sAdmin).length());
  }
}
