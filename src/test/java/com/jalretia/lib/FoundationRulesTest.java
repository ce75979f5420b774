/*
 * Checks three foundations that the modules build on. The first is a ZELinkStream request and
 * reply exchanged over a real loopback socket pair. The second is that a ServiceSwitchAggregator
 * rolls back the services it already started when a mandatory one fails. The third is the code and
 * message of the XML parse error, and the last is that AuthSocketChannelWrapper stops reading once
 * its peer closes. Each test opens and closes its own sockets, so the tests need no shared state
 * and no order.
 */
package com.jalretia.lib;

import com.jalretia.lib.hazelcast.AuthSocketChannelWrapper;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchConditionNotification;
import org.junit.Test;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.NullCipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the jobs rest on: ZELink framing, the switch tree.
 */
public class FoundationRulesTest
{
  @Test
  public void requestFramedByZELinkStreamCrossesASocketPair() throws Exception
  {
    // Port 0 takes any free ephemeral port and backlog 1 is enough for the single client; the
    // client connects before accept so accept returns at once.
    ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
    Socket serverSocket = listener.accept();
    try
    {
      ZELinkStream client = new ZELinkStream(false, clientSocket);
      ZELinkStream server = new ZELinkStream(true, serverSocket);

      // A packet is a JSON header, then numbered data streams, then an end-of-packet mark; flush
      // runs before the peer reads so the whole packet has left this side.
      client.writeHeader(new JSONObject().put("module", "ZxCore").put("action", "doUploadLicense"));
      client.writeStream(1, "license text".getBytes(StandardCharsets.UTF_8));
      client.writeEndOfPacket();
      client.flush();

      // readPacket returns true once a full packet has arrived; the header and stream 1 are then
      // read back byte for byte.
      assertTrue(server.readPacket());
      assertEquals("doUploadLicense", server.getJSON().getString("action"));
      assertArrayEquals("license text".getBytes(StandardCharsets.UTF_8), server.nextDataStream().getContent());
      // The reply goes the other way on the same pair, so both directions of the framing are
      // checked.
      server.writeHeader(new JSONObject().put("ok", true));
      server.writeEndOfPacket();
      server.flush();

      assertTrue(client.readPacket());
      assertTrue(client.getJSON().getBoolean("ok"));
    }
    finally
    {
      // The sockets are closed in finally so a failed assertion does not leave the port open.
      clientSocket.close();
      serverSocket.close();
      listener.close();
    }
  }

  /**
   * Builds a switch whose service appends "start name" or "stop name" to the shared list; when
   * fails is set, start throws before appending, so a failed start leaves no event.
   */
  private static SimpleServiceSwitch recording(final String name, final List<String> events, final boolean fails)
  {
    return new SimpleServiceSwitch(name, new Service()
    {
      public void start() throws ServiceStartException
      {
        if (fails)
        {
          throw new ServiceStartException(name + " cannot start");
        }
        events.add("start " + name);
      }

      public void stop()
      {
        events.add("stop " + name);
      }
    });
  }

  @Test
  public void failingMandatoryServiceRollsBackTheOnesStartedBefore() throws Exception
  {
    List<String> events = new ArrayList<String>();
    // Children are given in start order a, b, c, and only c is wrapped as mandatory and set to
    // fail.
    ServiceSwitchAggregator tree = new ServiceSwitchAggregator("tree",
      recording("a", events, false), recording("b", events, false), new MandatoryServiceSwitch(recording("c", events, true)));
    try
    {
      tree.turnOn(new SwitchConditionNotification());
      fail();
    }
    catch (Service.ServiceStartException ex)
    {
      assertTrue(ex.isMandatory());
    }
    assertFalse(tree.isOn());
    // c threw before recording, so only a and b are stopped, in reverse start order: b first, then
    // a.
    assertEquals(Arrays.asList("start a", "start b", "stop b", "stop a"), events);
  }

  @Test
  public void xmlParseFailureCarriesItsOwnCode()
  {
    JSONObject json = new com.jalretia.lib.Error.UnableToParseXMLError(new Exception("unexpected end of document")).toJSON();
    assertEquals("UNABLE_TO_PARSE_XML", json.getString("code"));
    // The detail of the cause is placed in parentheses after the fixed message text.
    assertEquals("Unable to parse xml (details: unexpected end of document)", json.getString("message"));
  }

  /**
   * The timeout turns a read that blocks forever into a failure instead of a hung build.
   */
  @Test(timeout = 10000)
  public void hazelcastAuthenticationEndsWhenThePeerHangsUp() throws Exception
  {
    ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    SocketChannel peer = SocketChannel.open(listener.getLocalAddress());
    SocketChannel accepted = listener.accept();
    try
    {
      // The peer closes before any byte is sent, so the first read sees end of stream; NullCipher
      // leaves bytes unchanged, so no decryption step is involved.
      peer.close();
      new AuthSocketChannelWrapper(accepted, "password").readMessage(new NullCipher());
      fail();
    }
    catch (EOFException expected)
    {
    }
    finally
    {
      accepted.close();
      listener.close();
    }
  }
}
