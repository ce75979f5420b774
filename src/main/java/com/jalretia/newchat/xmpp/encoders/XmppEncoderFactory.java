/*
 * Maps every event type to the encoder that writes its XMPP stanza; it is chosen by overload on
 * the event's type, and the encoder is called later once per target address. Almost all encoders
 * are anonymous TextEncoders that build the stanza as a string, passing every value taken from an
 * event through esc, and write its UTF-8 bytes directly. The five Jingle events go instead to
 * EventJingleEncoder, which is given the schema provider. Where both ends of a friendship change
 * receive the same event, the target address chooses which stanza is written. Events with no XMPP
 * form return an empty string, so nothing is written for them.
 */
package com.jalretia.newchat.xmpp.encoders;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.WritingState;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.events.DelayedEventMessage;
import com.jalretia.newchat.events.EventBindResult;
import com.jalretia.newchat.events.EventFriendAccepted;
import com.jalretia.newchat.events.EventFriendAdded;
import com.jalretia.newchat.events.EventFriendBackAccepted;
import com.jalretia.newchat.events.EventFriendBackAdded;
import com.jalretia.newchat.events.EventFriendBackRemove;
import com.jalretia.newchat.events.EventFriendRenamed;
import com.jalretia.newchat.events.EventGetPrivacy;
import com.jalretia.newchat.events.EventGetRelationships;
import com.jalretia.newchat.events.EventIQAuthResult;
import com.jalretia.newchat.events.EventIsWriting;
import com.jalretia.newchat.events.EventJingleSessionAccept;
import com.jalretia.newchat.events.EventJingleSessionInitiate;
import com.jalretia.newchat.events.EventJingleSessionNegotiation;
import com.jalretia.newchat.events.EventJingleSessionTerminate;
import com.jalretia.newchat.events.EventJingleTransportInfo;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.events.EventMessageAck;
import com.jalretia.newchat.events.EventMessageBack;
import com.jalretia.newchat.events.EventMessageSizeExceeded;
import com.jalretia.newchat.events.EventNewClientVersion;
import com.jalretia.newchat.events.EventSoapSessionRegistred;
import com.jalretia.newchat.events.EventStatusChanged;
import com.jalretia.newchat.events.EventStatusProbe;
import com.jalretia.newchat.events.EventStatuses;
import com.jalretia.newchat.events.EventStreamStarted;
import com.jalretia.newchat.events.EventXmppDiscovery;
import com.jalretia.newchat.events.EventXmppPing;
import com.jalretia.newchat.events.EventXmppRedirect;
import com.jalretia.newchat.events.EventXmppSASLAuthentication;
import com.jalretia.newchat.events.EventXmppSessionEstablished;
import com.jalretia.newchat.events.EventXmppSessionFeatures;
import com.jalretia.newchat.events.FeatureNotImplementedEvent;
import com.jalretia.newchat.events.FriendNotFoundEvent;
import com.jalretia.newchat.status.Status;
import com.jalretia.newchat.xmpp.AuthStatus;
import com.jalretia.newchat.xmpp.xml.SchemaProvider;

import javax.xml.stream.XMLStreamException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The XMPP form of each event, written for one target (the address of the connection's session).
 * Events XMPP has no form for (web-client only, or answered otherwise) write nothing.
 */
@Singleton
public class XmppEncoderFactory implements EncoderFactory
{
  /**
   * The only state, shared by every encoder this singleton builds; only encoders that name a
   * schema validate with it.
   */
  private final SchemaProvider mSchemaProvider;

  @Inject
  public XmppEncoderFactory(SchemaProvider schemaProvider)
  {
    mSchemaProvider = schemaProvider;
  }

  /**
   * An encoder that writes the text of its stanza.
   */
  abstract class TextEncoder extends XmppEncoder
  {
    /**
     * TextEncoder is an inner class so it can reach mSchemaProvider.
     */
    TextEncoder()
    {
      // A null schema name means no validation; TextEncoder also never calls getStreamWriter, so
      // its text is not checked against any schema.
      super(null, mSchemaProvider);
    }

    /**
     * Must return the complete stanza text for this target; an empty string writes zero bytes.
     */
    abstract String xml(SpecificAddress target);

    @Override
    public void encode(OutputStream outputStream, SpecificAddress target) throws XMLStreamException
    {
      try
      {
        // Writes the bytes without flushing or closing; the stream belongs to the caller.
        outputStream.write(xml(target).getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
        // Wraps IOException in XMLStreamException, the only checked exception that encode
        // declares.
        throw new XMLStreamException(e);
      }
    }
  }

  /**
   * Replaces the five XML special characters with entities, which makes the result fit for
   * attribute values in single or double quotes and for element text; for example a<b & 'c'
   * becomes a&lt;b &amp; &apos;c&apos;. The text must not be null, since text.length() would throw
   * NullPointerException.
   */
  static String esc(String text)
  {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray())
    {
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String stamp(long timestamp)
  {
    // A new formatter on every call, so concurrent encoders share no SimpleDateFormat state.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    // UTC is set so that the literal Z in the pattern is true; a timestamp of 0 gives
    // 1970-01-01T00:00:00.000Z.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(timestamp));
  }

  /**
   * Gives the name of the SASL failure condition element; for example SERVER_ERROR gives
   * temporary-auth-failure. Every other status falls to not-authorized, and the result is used as
   * a bare element name at the SASL encoder.
   */
  private static String saslFailure(AuthStatus status)
  {
    switch (status)
    {
      case ACCOUNT_DISABLED: return "account-disabled";
      case SERVER_ERROR: return "temporary-auth-failure";
      case NOT_REQUESTED: return "encryption-required";
      default: return "not-authorized";
    }
  }

  /**
   * Gives the chat-state element name: IS_WRITING gives composing, STOPPED_WRITING gives paused,
   * and anything else gives active.
   */
  private static String chatState(WritingState state)
  {
    switch (state)
    {
      case IS_WRITING: return "composing";
      case STOPPED_WRITING: return "paused";
      default: return "active";
    }
  }

  /**
   * Builds one roster item. The name attribute and the group child are left out when the value is
   * null or empty. subscription is appended without esc, so callers can pass none' ask='subscribe,
   * which closes the attribute and adds ask, giving subscription='none' ask='subscribe'.
   */
  private static String rosterItem(SpecificAddress buddy, String nickname, String group, String subscription)
  {
    StringBuilder sb = new StringBuilder("<item jid='").append(esc(buddy.toString())).append("'");
    if (nickname != null && !nickname.isEmpty())
    {
      sb.append(" name='").append(esc(nickname)).append("'");
    }
    sb.append(" subscription='").append(subscription).append("'");
    // A group turns the item into an element with content; without one the item is self-closed.
    if (group != null && !group.isEmpty())
    {
      sb.append("><group>").append(esc(group)).append("</group></item>");
    }
    else
    {
      sb.append("/>");
    }
    return sb.toString();
  }

  private static String rosterPush(SpecificAddress buddy, String nickname, String group, String subscription)
  {
    // A set iq with a fresh random id of the form push-<uuid>, since a push from the server
    // answers no request id.
    return "<iq type='set' id='push-" + UUID.randomUUID() + "'><query xmlns='jabber:iq:roster'>"
      + rosterItem(buddy, nickname, group, subscription) + "</query></iq>";
  }

  /**
   * The result to a roster request, echoing the request id; ACCEPTED gives subscription both,
   * INVITED gives none with a pending ask, and NEED_RESPONSE gives none. Relationships of any
   * other type are left out of the roster altogether, and an empty list gives an empty query
   * element.
   */
  private static String roster(EventGetRelationships event)
  {
    StringBuilder sb = new StringBuilder("<iq type='result' id='").append(esc(event.getId().toString()))
      .append("'><query xmlns='jabber:iq:roster'>");
    for (Relationship relationship : event.getRelationships())
    {
      switch (relationship.getType())
      {
        case ACCEPTED:
          sb.append(rosterItem(relationship.getBuddyAddress(), relationship.getBuddyNickname(), relationship.getGroup(), "both"));
          break;
        case INVITED:
          sb.append(rosterItem(relationship.getBuddyAddress(), relationship.getBuddyNickname(), relationship.getGroup(), "none' ask='subscribe"));
          break;
        case NEED_RESPONSE:
          sb.append(rosterItem(relationship.getBuddyAddress(), relationship.getBuddyNickname(), relationship.getGroup(), "none"));
          break;
        default:
          break;
      }
    }
    return sb.append("</query></iq>").toString();
  }

  /**
   * Offline and invisible both become type='unavailable' with no show or status, so an invisible
   * user looks offline to the receiver. AWAY becomes show away and BUSY becomes show dnd;
   * AVAILABLE has no show element. Non-empty status text is added as a status child.
   */
  private static String presence(EventStatusChanged event, SpecificAddress target)
  {
    Status status = event.getStatus();
    // from is the sender's resource address, and to is the target in its toString form.
    String head = "<presence from='" + esc(event.getSender().resourceAddress()) + "' to='" + esc(target.toString()) + "'";
    if (status.isOffline() || status.isInvisible())
    {
      return head + " type='unavailable'/>";
    }
    StringBuilder sb = new StringBuilder(head).append(">");
    if (status.getType() == Status.StatusType.AWAY)
    {
      sb.append("<show>away</show>");
    }
    else if (status.getType() == Status.StatusType.BUSY)
    {
      sb.append("<show>dnd</show>");
    }
    if (status.getText() != null && !status.getText().isEmpty())
    {
      sb.append("<status>").append(esc(status.getText())).append("</status>");
    }
    return sb.append("</presence>").toString();
  }

  /**
   * extra is inserted after the body without escaping: it is empty for live messages and holds the
   * delay element for stored ones.
   */
  private static String message(EventMessage event, SpecificAddress target, String extra)
  {
    return "<message from='" + esc(event.getSender().resourceAddress()) + "' to='" + esc(target.toString())
      + "' type='chat' id='" + esc(event.getId().toString()) + "'><body>" + esc(event.getMessage()) + "</body>" + extra + "</message>";
  }

  /**
   * Answers a service-discovery info query from the domain to the target's resource address,
   * advertising a server identity and the features disco info, roster, ping, chat states and
   * delayed delivery.
   */
  @Override
  public Encoder createEncoder(final EventXmppDiscovery event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "<iq type='result' id='" + esc(event.getId().toString()) + "' from='" + esc(event.getDomain()) + "' to='" + esc(target.resourceAddress()) + "'><query xmlns='http://jabber.org/protocol/disco#info'><identity category='server' type='im' name='ZxChat'/><feature var='http://jabber.org/protocol/disco#info'/><feature var='jabber:iq:roster'/><feature var='urn:xmpp:ping'/><feature var='http://jabber.org/protocol/chatstates'/><feature var='urn:xmpp:delay'/></query></iq>";
      }
    };
  }

  /**
   * An empty result carrying the request id, which is all a ping reply needs.
   */
  @Override
  public Encoder createEncoder(final EventXmppPing event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "<iq type='result' id='" + esc(event.getId().toString()) + "' to='" + esc(target.resourceAddress()) + "'/>";
      }
    };
  }

  /**
   * A chat message with no body and only the chat-state element from chatState.
   */
  @Override
  public Encoder createEncoder(final EventIsWriting event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "<message from='" + esc(event.getSender().resourceAddress()) + "' to='" + esc(target.toString()) + "' type='chat'><" + chatState(event.getState()) + " xmlns='http://jabber.org/protocol/chatstates'/></message>";
      }
    };
  }

  /**
   * Pushes the friend again with subscription both and the new nickname and group, so the client
   * replaces its roster item.
   */
  @Override
  public Encoder createEncoder(final EventFriendRenamed event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return rosterPush(event.getFriend(), event.getNickname(), event.getGroup(), "both");
      }
    };
  }

  /**
   * Opens the stream header and leaves stream:stream unclosed, since the stream stays open for the
   * whole connection; the stream id and domain come from the event.
   */
  @Override
  public Encoder createEncoder(final EventStreamStarted event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='" + esc(event.getId().toString()) + "' from='" + esc(event.getDomain()) + "' version='1.0' xml:lang='en'>";
      }
    };
  }

  /**
   * Returns the bound resource string as the jid, echoing the bind request id.
   */
  @Override
  public Encoder createEncoder(final EventBindResult event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "<iq type='result' id='" + esc(event.getId().toString()) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(event.getResourceString()) + "</jid></bind></iq>";
      }
    };
  }

  @Override
  public Encoder createEncoder(final EventIQAuthResult event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // Only SUCCESS gives an empty result; any other status gives a 401 not-authorized error on
        // the same id.
        return event.getStatus() == AuthStatus.SUCCESS
          ? "<iq type='result' id='" + esc(event.getId().toString()) + "'/>"
          : "<iq type='error' id='" + esc(event.getId().toString()) + "'><error code='401' type='auth'><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>";
      }
    };
  }

  /**
   * No XMPP form is written here; the encoder always returns an empty string.
   */
  @Override
  public Encoder createEncoder(final EventStatuses event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "";
      }
    };
  }

  /**
   * Returns the full roster that roster builds from the event.
   */
  @Override
  public Encoder createEncoder(final EventGetRelationships event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return roster(event);
      }
    };
  }

  /**
   * Written once for each target, with the target in the to attribute.
   */
  @Override
  public Encoder createEncoder(final EventStatusChanged event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return presence(event, target);
      }
    };
  }

  /**
   * The same event reaches both users, and the target selects the stanza by comparing toString
   * forms. When user a adds user b, a's session gets a roster push of b with a pending ask, and
   * b's session gets a subscribe presence from a.
   */
  @Override
  public Encoder createEncoder(final EventFriendAdded event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return event.getSender().toString().equals(target.toString())
          ? rosterPush(event.getFriendToAdd(), event.getNickname(), event.getGroup(), "none' ask='subscribe")
          : "<presence from='" + esc(event.getSender().toString()) + "' to='" + esc(target.toString()) + "' type='subscribe'/>";
      }
    };
  }

  /**
   * Always a roster push of the friend with a pending ask, whatever the target.
   */
  @Override
  public Encoder createEncoder(final EventFriendBackAdded event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return rosterPush(event.getFriendToAdd(), event.getNickname(), event.getGroup(), "none' ask='subscribe");
      }
    };
  }

  /**
   * A stored message goes out with a delay element that stamps its original timestamp in UTC.
   */
  @Override
  public Encoder createEncoder(final DelayedEventMessage event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return message(event, target, "<delay xmlns='urn:xmpp:delay' stamp='" + stamp(event.getTimestamp()) + "'/>");
      }
    };
  }

  /**
   * A live message with no delay element.
   */
  @Override
  public Encoder createEncoder(final EventMessage event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return message(event, target, "");
      }
    };
  }

  /**
   * Web-client session registration has no XMPP form and writes nothing.
   */
  @Override
  public Encoder createEncoder(final EventSoapSessionRegistred event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "";
      }
    };
  }

  @Override
  public Encoder createEncoder(final EventXmppSASLAuthentication event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // SASL success is an empty success element; any other status is a failure holding the
        // condition from saslFailure.
        return event.getStatus() == AuthStatus.SUCCESS
          ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
          : "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><" + saslFailure(event.getStatus()) + "/></failure>";
      }
    };
  }

  /**
   * When the target is the friend, it receives a subscribed presence from the sender followed by a
   * roster push of the sender, two stanzas in one write. Any other target gets a push of the
   * friend. Both pushes use subscription both with an empty nickname and group, so the items carry
   * neither name nor group.
   */
  @Override
  public Encoder createEncoder(final EventFriendAccepted event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return event.getFriend().toString().equals(target.toString())
          ? "<presence from='" + esc(event.getSender().toString()) + "' to='" + esc(target.toString()) + "' type='subscribed'/>" + rosterPush(event.getSender(), "", "", "both")
          : rosterPush(event.getFriend(), "", "", "both");
      }
    };
  }

  /**
   * Writes nothing for this event.
   */
  @Override
  public Encoder createEncoder(final EventFriendBackAccepted event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "";
      }
    };
  }

  @Override
  public Encoder createEncoder(final EventXmppSessionFeatures event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // Before authentication only PLAIN SASL is offered; afterwards resource binding is
        // offered, along with a session marked optional.
        return event.isAuthenticated()
          ? "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session></stream:features>"
          : "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms></stream:features>";
      }
    };
  }

  @Override
  public Encoder createEncoder(final EventXmppRedirect event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // A stream error naming the host the client should connect to instead.
        return "<stream:error><see-other-host xmlns='urn:ietf:params:xml:ns:xmpp-streams'>" + esc(event.getRemoteHost()) + "</see-other-host></stream:error>";
      }
    };
  }

  /**
   * Acknowledgements have no stanza here and write nothing.
   */
  @Override
  public Encoder createEncoder(final EventMessageAck event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "";
      }
    };
  }

  @Override
  public Encoder createEncoder(final EventXmppSessionEstablished event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // An empty result from the domain, echoing the session request id.
        return "<iq type='result' id='" + esc(event.getId().toString()) + "' from='" + esc(event.getDomain()) + "'/>";
      }
    };
  }

  /**
   * Status probes write nothing.
   */
  @Override
  public Encoder createEncoder(final EventStatusProbe event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "";
      }
    };
  }

  @Override
  public Encoder createEncoder(final EventGetPrivacy event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // Always an empty privacy query result, so the client receives no privacy lists.
        return "<iq type='result' id='" + esc(event.getId().toString()) + "'><query xmlns='jabber:iq:privacy'/></iq>";
      }
    };
  }

  /**
   * Bounced messages write nothing.
   */
  @Override
  public Encoder createEncoder(final EventMessageBack event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "";
      }
    };
  }

  @Override
  public Encoder createEncoder(final EventFriendBackRemove event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // The sender gets a roster push that removes the friend. Any other target gets an
        // unsubscribed presence from the sender, followed by a push that removes the sender from
        // its own roster.
        return event.getSender().toString().equals(target.toString())
          ? rosterPush(event.getFriendToRemove(), "", "", "remove")
          : "<presence from='" + esc(event.getSender().toString()) + "' to='" + esc(target.toString()) + "' type='unsubscribed'/>" + rosterPush(event.getSender(), "", "", "remove");
      }
    };
  }

  /**
   * New-client-version notices write nothing for XMPP clients.
   */
  @Override
  public Encoder createEncoder(final EventNewClientVersion event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        return "";
      }
    };
  }

  @Override
  public Encoder createEncoder(final EventMessageSizeExceeded event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // Sent back to the author as if from the intended recipient, as a policy-violation error
        // whose text gives the length and the limit; for example a length of 5000 reads message of
        // 5000 characters exceeds, followed by ChatProperties.MAX_MESSAGE_SIZE.
        return "<message type='error' id='" + esc(event.getId().toString()) + "' from='" + esc(event.getMessageTo().toString()) + "' to='" + esc(target.resourceAddress()) + "'><error type='modify'><policy-violation xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>message of " + event.getLength() + " characters exceeds " + ChatProperties.MAX_MESSAGE_SIZE + "</text></error></message>";
      }
    };
  }

  /**
   * Every Jingle event goes to EventJingleEncoder together with the schema provider, unlike the
   * text encoders, which never validate.
   */
  @Override
  public Encoder createEncoder(final EventJingleSessionInitiate event)
  {
    return new EventJingleEncoder(event, mSchemaProvider);
  }

  @Override
  public Encoder createEncoder(final EventJingleSessionTerminate event)
  {
    return new EventJingleEncoder(event, mSchemaProvider);
  }

  @Override
  public Encoder createEncoder(final EventJingleSessionNegotiation event)
  {
    return new EventJingleEncoder(event, mSchemaProvider);
  }

  @Override
  public Encoder createEncoder(final EventJingleSessionAccept event)
  {
    return new EventJingleEncoder(event, mSchemaProvider);
  }

  @Override
  public Encoder createEncoder(final EventJingleTransportInfo event)
  {
    return new EventJingleEncoder(event, mSchemaProvider);
  }

  @Override
  public Encoder createEncoder(final FriendNotFoundEvent event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // An error presence from the address that was asked for, reporting item-not-found.
        return "<presence from='" + esc(event.getFrientToAdd().toString()) + "' to='" + esc(target.toString()) + "' type='error'><error type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></presence>";
      }
    };
  }

  @Override
  public Encoder createEncoder(final FeatureNotImplementedEvent event)
  {
    return new TextEncoder()
    {
      @Override
      String xml(SpecificAddress target)
      {
        // Any request for a feature that is not implemented gets service-unavailable on its own
        // id.
        return "<iq type='error' id='" + esc(event.getId().toString()) + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>";
      }
    };
  }
}
