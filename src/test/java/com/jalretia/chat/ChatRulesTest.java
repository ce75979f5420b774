/*
 * Checks two rules beneath the chat jobs: an event sent to a target reaches exactly the sessions
 * that target names, and a message body has a fixed size limit. One fixture serves the whole
 * class, so sessions opened by one test stay registered for the other. open builds a SOAP session
 * with its own EventQueue and registers it through a StartSession operation, after which events
 * dispatched by the EventManager land in that queue, where holds looks for them.
 */
package com.jalretia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.events.EventMessageSizeExceeded;
import com.jalretia.newchat.events.EventQueue;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.SendMessage;
import com.jalretia.newchat.operations.StartSession;
import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.newchat.soap.SoapSession;
import com.jalretia.newchat.soap.SoapSessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openzal.zal.lib.Version;

import java.util.Arrays;
import java.util.List;

/**
 * The rules the chat jobs rest on: routing of an event to the sessions it is for and the message size cap.
 */
public class ChatRulesTest
{
  /**
   * Created once for the class in setUp and stopped in tearDown.
   */
  private static ChatFixture sFixture;
  private static final SpecificAddress sAdmin = new SpecificAddress(ChatFixture.sAdmin);
  private static final SpecificAddress sUser  = new SpecificAddress(ChatFixture.sUser);

  @BeforeClass
  public static void setUp() throws Exception
  {
    sFixture = new ChatFixture();
  }

  @AfterClass
  public static void tearDown() throws Exception
  {
    sFixture.stop();
  }

  private static void exec(ChatOperation... operations)
  {
    sFixture.get(EventManager.class).execOperations(Arrays.asList(operations));
  }

  private static User user(SpecificAddress address) throws Exception
  {
    return sFixture.get(UserProvider.class).getUser(address);
  }

  /**
   * The session's address is the owner plus a resource, so two sessions of one account differ only
   * by resource. It is registered through StartSession before it is returned, because dispatching
   * reaches only registered sessions.
   */
  private static SoapSession open(SpecificAddress owner, String resource) throws Exception
  {
    SoapSession session = sFixture.get(SoapSessionFactory.class).create(
      SessionUUID.randomUUID(), new EventQueue(), user(owner), new SpecificAddress(owner.toString(), resource), new Version("1.15")
    );
    exec(new StartSession(session));
    return session;
  }

  /**
   * Matches only EventMessage events whose body is exactly equal, so other event types in the
   * queue are ignored.
   */
  private static boolean holds(EventQueue queue, String body)
  {
    for (Event event : queue.getEvents())
    {
      if (event instanceof EventMessage && ((EventMessage) event).getMessage().equals(body))
      {
        return true;
      }
    }
    return false;
  }

  @Test
  public void eventReachesTheSessionsOfItsTarget() throws Exception
  {
    SoapSession first = open(sUser, "r1");
    SoapSession second = open(sUser, "r2");
    SoapSession other = open(sAdmin, "a1");

    // A Target built from the bare account reaches every session of that account, r1 and r2 here,
    // but not the sender's own session.
    sFixture.get(EventManager.class).dispatchEvent(new EventMessage(EventId.randomUUID(), other.getAddress(), new Target(sUser), "to all"));
    assertTrue(holds(first.getEventQueue(), "to all"));
    assertTrue(holds(second.getEventQueue(), "to all"));
    assertTrue(!holds(other.getEventQueue(), "to all"));

    // A Target built from a full address with a resource reaches only that one session.
    sFixture.get(EventManager.class).dispatchEvent(new EventMessage(EventId.randomUUID(), other.getAddress(), new Target(second.getAddress()), "to r2"));
    assertTrue(!holds(first.getEventQueue(), "to r2"));
    assertTrue(holds(second.getEventQueue(), "to r2"));
  }

  @Test
  public void messageSizeIsCapped() throws Exception
  {
    // 16384 characters is the largest body accepted; one more character, 16385, turns the result
    // into a single EventMessageSizeExceeded.
    char[] body = new char[16384];
    Arrays.fill(body, 'x');
    // exec is called with null for both arguments, since the size check here needs neither of
    // them.
    List<Event> atCap = new SendMessage(EventId.randomUUID(), sAdmin, sUser, new String(body)).exec(null, null);
    assertTrue(atCap.get(0) instanceof EventMessage);
    List<Event> over = new SendMessage(EventId.randomUUID(), sAdmin, sUser, new String(body) + "x").exec(null, null);
    assertEquals(1, over.size());
    assertTrue(over.get(0) instanceof EventMessageSizeExceeded);
  }
}
