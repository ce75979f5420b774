/*
 * Drives the chat server over a raw TCP socket with hand-written XMPP stanzas. Each test gets a
 * new fixture and stops it afterwards. Client.read collects text until an expected substring
 * appears, the stream ends or 5 seconds pass. Client.login opens the stream, authenticates with
 * SASL PLAIN and, on success, restarts the stream, binds a resource and starts a session. The
 * tests use this to check login, subscription, roster, message and presence flow, delivery of a
 * message sent while the receiver is offline, and the stanza size limit.
 */
package com.jalretia.chat;

import static org.junit.Assert.assertTrue;

import com.jalretia.newchat.xmpp.netty.StanzaProcessor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Two accounts chatting over XMPP on a socket: login, buddies, a message, and a message kept while
 * the receiver is offline; a stanza that grows past the limit unfinished ends the stream.
 */
public class ChatXmppJobTest
{
  private ChatFixture mFixture;

  @Before
  public void setUp() throws Exception
  {
    mFixture = new ChatFixture();
    // Set before any client connects, because Client sends PLAIN credentials over the bare socket
    // without negotiating TLS.
    mFixture.mModule.getModuleProperties().get("ZxChat_AllowUnencryptedPassword").set("true");
  }

  @After
  public void tearDown() throws Exception
  {
    mFixture.stop();
  }

  private static class Client
  {
    private final Socket      mSocket;
    private final InputStream mIn;

    Client() throws Exception
    {
      mSocket = new Socket("127.0.0.1", ChatFixture.sXmppPort);
      // A short read timeout wakes read() every 200 ms, so it can check its own 5 s deadline
      // instead of blocking forever.
      mSocket.setSoTimeout(200);
      mIn = mSocket.getInputStream();
    }

    String send(String xml, String until) throws Exception
    {
      mSocket.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
      return read(until);
    }

    /**
     * Returns whatever arrived, even if until never does. With until = "", indexOf is 0 at once,
     * so send(xml, "") writes and returns "" without reading.
     */
    String read(String until) throws Exception
    {
      StringBuilder got = new StringBuilder();
      long end = System.currentTimeMillis() + 5000;
      byte[] buffer = new byte[8192];
      // Searching the accumulated text finds a marker even when it is split across two reads.
      while (System.currentTimeMillis() < end && got.indexOf(until) < 0)
      {
        try
        {
          int n = mIn.read(buffer);
          if (n < 0)
          {
            break;
          }
          got.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        catch (SocketTimeoutException e)
        {
          // keep waiting until the deadline
        }
      }
      return got.toString();
    }

    String login(String user, String password, String resource) throws Exception
    {
      String stream = "<stream:stream to='example.com' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
      send(stream, "</stream:features>");
      // The PLAIN token is an empty authorization id, NUL, user, NUL, password, encoded in Base64.
      String token = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
      String answer = send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + token + "</auth>", "</");
      if (answer.contains("success"))
      {
        // After SASL success the stream is opened again, as XMPP requires, before the resource can
        // be bound.
        send(stream, "</stream:features>");
        // The bind and session answers are appended to the auth answer, so callers see "success"
        // in the returned text.
        answer += send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + resource + "</resource></bind></iq>", "</iq>");
        answer += send("<iq type='set' id='s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>", "id='s'");
      }
      return answer;
    }

    void close() throws Exception
    {
      mSocket.getOutputStream().write("</stream:stream>".getBytes(StandardCharsets.UTF_8));
      mSocket.close();
    }
  }

  @Test
  public void twoAccountsChat() throws Exception
  {
    Client intruder = new Client();
    // A wrong password must fail with not-authorized. The bind and session steps are skipped.
    assertTrue(intruder.login(ChatFixture.sUser, "wrong", "x").contains("not-authorized"));
    intruder.close();

    Client admin = new Client();
    Client user = new Client();
    assertTrue(admin.login(ChatFixture.sAdmin, ChatFixture.sPassword, "a").contains("success"));
    assertTrue(user.login(ChatFixture.sUser, ChatFixture.sPassword, "u").contains("success"));

    // Subscription handshake: admin asks, user sees the request and approves, and admin waits for
    // the resulting presence.
    admin.send("<presence to='" + ChatFixture.sUser + "' type='subscribe'/>", "");
    assertTrue(user.read("subscribe").contains(ChatFixture.sAdmin));
    user.send("<presence to='" + ChatFixture.sAdmin + "' type='subscribed'/>", "");
    admin.read("</presence>");
    // After the handshake, the admin's roster must report the user with subscription 'both'.
    assertTrue(admin.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>", "</iq>")
      .contains("subscription='both'"));

    admin.send("<message to='" + ChatFixture.sUser + "' type='chat' id='m1'><body>hello</body></message>", "");
    assertTrue(user.read("</message>").contains("<body>hello</body>"));
    user.send("<presence><show>away</show><status>In a meeting</status></presence>", "");
    assertTrue(admin.read("</status>").contains("<show>away</show><status>In a meeting</status>"));

    user.close();
    // Closing the user's stream must send an unavailable presence to the subscribed admin.
    assertTrue(admin.read("unavailable").contains("type='unavailable'"));
    // Sent while the user is offline. It must be delivered at the next login of that user.
    admin.send("<message to='" + ChatFixture.sUser + "' type='chat' id='m2'><body>while away</body></message>", "");
    Client back = new Client();
    // The message comes with the session's start, or live when it reaches the server after that start.
    String answer = back.login(ChatFixture.sUser, ChatFixture.sPassword, "u2");
    assertTrue((answer.contains("</message>") ? answer : back.read("</message>")).contains("<body>while away</body>"));
    back.close();
    admin.close();
  }

  @Test
  public void unfinishedStanzaOverTheLimitClosesTheStream() throws Exception
  {
    Client client = new Client();
    client.send("<stream:stream to='example.com' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>", "</stream:features>");
    // Sizes the body so that "<message><body>" plus the body is MAX_STANZA_SIZE + 1 characters. If
    // the limit were 100, the body would be 86 and the stanza 101. The stanza is never closed.
    char[] body = new char[StanzaProcessor.MAX_STANZA_SIZE + 1 - "<message><body>".length()];
    Arrays.fill(body, 'a');
    // The server must answer policy-violation and end the stream. The reply is read until the
    // closing stream tag.
    assertTrue(client.send("<message><body>" + new String(body), "</stream:stream>").contains("policy-violation"));
    // Only the socket is closed, because the server has already ended the stream.
    client.mSocket.close();
  }
}
