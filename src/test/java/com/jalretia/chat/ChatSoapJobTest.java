/*
 * Drives the chat SOAP request the web client sends, ZxChatRequest, through the handler the
 * ChatSoapService registers. Each call wraps a JSON action in a ZimbraContext for one account and
 * returns the response values. One test follows two accounts through register, friend request,
 * accept, message and poll. It then checks that a message sent after unregistering arrives with
 * the next register, and that another account's session id is refused.
 */
package com.jalretia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalretia.chat.services.ChatSoapService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapJson;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

import java.util.Map;

/**
 * The web client's chat requests (ZxChatRequest) through the SOAP service the module registers:
 * sessions, buddies, a message, and a message kept for the next session.
 */
public class ChatSoapJobTest
{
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
   * The account id is used both as the requesting and as the target account, and the request comes
   * from 127.0.0.1. The JSON text becomes the body of a ZxChatRequest node in the service's
   * namespace.
   */
  private Map<String, Object> chat(String account, String json) throws Exception
  {
    String accountId = mFixture.get(Provisioning.class).getAccountByName(account).getId();
    ZimbraContext context = new ZimbraContext(
      SoapJson.toNode("ZxChatRequest", SoapJson.parse(json)), ChatSoapService.NAMESPACE, accountId, accountId, "127.0.0.1"
    );
    SoapResponse response = new SoapResponse();
    mFixture.get(ChatSoapService.class).getServices().get(ChatSoapService.ZXCHAT_REQUEST)
      .handleRequest(context, response, new ZimbraExceptionContainer());
    return response.getValues();
  }

  @Test
  public void twoAccountsChat() throws Exception
  {
    // Register hands back the session id that every later action of that account must send.
    String admin = (String) chat(ChatFixture.sAdmin, "{\"action\":\"register\"}").get("session_id");
    String user = (String) chat(ChatFixture.sUser, "{\"action\":\"register\"}").get("session_id");

    chat(ChatFixture.sAdmin, "{\"action\":\"add_friend\",\"session_id\":\"" + admin + "\",\"target\":\"" + ChatFixture.sUser + "\"}");
    // The friend request shows up in the user's poll as a response that mentions the admin.
    assertTrue(String.valueOf(chat(ChatFixture.sUser, "{\"action\":\"poll\",\"session_id\":\"" + user + "\"}").get("responses"))
      .contains(ChatFixture.sAdmin));
    chat(ChatFixture.sUser, "{\"action\":\"accept_friend\",\"session_id\":\"" + user + "\",\"target\":\"" + ChatFixture.sAdmin + "\"}");

    chat(ChatFixture.sAdmin, "{\"action\":\"send_message\",\"session_id\":\"" + admin + "\",\"target\":\"" + ChatFixture.sUser + "\",\"message\":\"hello\"}");
    assertTrue(String.valueOf(chat(ChatFixture.sUser, "{\"action\":\"poll\",\"session_id\":\"" + user + "\"}").get("responses"))
      .contains("hello"));

    assertEquals(true, chat(ChatFixture.sUser, "{\"action\":\"unregister\",\"session_id\":\"" + user + "\"}").get("ok"));
    chat(ChatFixture.sAdmin, "{\"action\":\"send_message\",\"session_id\":\"" + admin + "\",\"target\":\"" + ChatFixture.sUser + "\",\"message\":\"kept\"}");
    // No session held the user while this message was sent, so it comes back in the responses of
    // the next register.
    assertTrue(String.valueOf(chat(ChatFixture.sUser, "{\"action\":\"register\"}").get("responses")).contains("kept"));

    // The user's own account polling with the admin's session id gets an error mentioning
    // "different".
    assertTrue(String.valueOf(chat(ChatFixture.sUser, "{\"action\":\"poll\",\"session_id\":\"" + admin + "\"}").get("error"))
      .contains("different"));
  }
}
