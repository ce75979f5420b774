package com.jalretia.newchat.xmpp.netty;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.StanzaWriterFactorySimulator;
import com.jalretia.newchat.User;
import com.jalretia.newchat.WritingState;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventBindResult;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventJingle;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventStreamStarted;
import com.jalretia.newchat.events.EventXmppDiscovery;
import com.jalretia.newchat.events.EventXmppSASLAuthentication;
import com.jalretia.newchat.events.EventXmppSessionFeatures;
import com.jalretia.newchat.events.FeatureNotImplementedEvent;
import com.jalretia.newchat.operations.AcceptFriend;
import com.jalretia.newchat.operations.AddFriend;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.CloseSession;
import com.jalretia.newchat.operations.GetRelationships;
import com.jalretia.newchat.operations.RemoveFriend;
import com.jalretia.newchat.operations.RenameFriend;
import com.jalretia.newchat.operations.SendIsWriting;
import com.jalretia.newchat.operations.SendJingle;
import com.jalretia.newchat.operations.SendMessage;
import com.jalretia.newchat.operations.SetStatus;
import com.jalretia.newchat.operations.StartSession;
import com.jalretia.newchat.operations.XmppPing;
import com.jalretia.newchat.operations.XmppSendSessionEstablished;
import com.jalretia.newchat.session.CommonSessionEventFilter;
import com.jalretia.newchat.session.EventFilterAggregator;
import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.newchat.status.FixedStatus;
import com.jalretia.newchat.status.Status;
import com.jalretia.newchat.xmpp.AuthStatus;
import com.jalretia.newchat.xmpp.IQPrivacyHandler;
import com.jalretia.newchat.xmpp.StanzaWriterFactory;
import com.jalretia.newchat.xmpp.XmppEventFilter;
import com.jalretia.newchat.xmpp.XmppSession;
import com.jalretia.newchat.xmpp.decoders.JingleDecoder;
import com.jalretia.newchat.xmpp.encoders.XmppEncoder;
import com.jalretia.newchat.xmpp.encoders.XmppEncoderFactory;
import com.jalretia.newchat.xmpp.xml.SchemaProvider;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Reads the XMPP stream of a connection, one top-level element at a time, and turns each into a
 * direct answer or into chat operations: SASL PLAIN login, resource binding, session, roster,
 * presence (status and buddy requests), messages and chat states, ping, discovery, privacy, Jingle.
 */
@Singleton
public class StanzaProcessor
{
  /**
   * The most bytes an incomplete stanza may hold before the stream is closed: room for a message of
   * MAX_MESSAGE_SIZE characters even as character references, so SendMessage still answers a longer one.
   */
  public static final int MAX_STANZA_SIZE = 16 * ChatProperties.MAX_MESSAGE_SIZE;

  private final Provisioning             mProvisioning;
  private final ChatProperties           mChatProperties;
  private final EventManager             mEventManager;
  private final UserProvider             mUserProvider;
  private final XmppEncoderFactory       mXmppEncoderFactory;
  private final SchemaProvider           mSchemaProvider;
  private final EventFilterAggregator    mEventFilter;
  private final StanzaWriterFactory      mStanzaWriterFactory;

  @Inject
  public StanzaProcessor(
    Provisioning provisioning,
    ChatProperties chatProperties,
    EventManager eventManager,
    UserProvider userProvider,
    XmppEncoderFactory xmppEncoderFactory,
    SchemaProvider schemaProvider,
    CommonSessionEventFilter commonSessionEventFilter,
    XmppEventFilter xmppEventFilter
  )
  {
    mProvisioning = provisioning;
    mChatProperties = chatProperties;
    mEventManager = eventManager;
    mUserProvider = userProvider;
    mXmppEncoderFactory = xmppEncoderFactory;
    mSchemaProvider = schemaProvider;
    mEventFilter = new EventFilterAggregator(commonSessionEventFilter, xmppEventFilter);
    mStanzaWriterFactory = new StanzaWriterFactorySimulator(xmppEncoderFactory, eventManager);
  }

  public XmppConnectionHandler createConnectionHandler()
  {
    return new XmppConnectionHandler();
  }

  /**
   * The state of one connection: the stream, the authenticated account and, once bound, the session.
   */
  public class XmppConnectionHandler extends ChannelInboundHandlerAdapter
  {
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
    private ChannelHandlerContext       mContext;
    private String                      mDomain = "";
    private Account                     mAccount;
    private volatile XmppSession        mSession;
    private boolean                     mAvailable;

    public XmppSession getSession()
    {
      return mSession;
    }

    public void write(XmppEncoder encoder, SpecificAddress target) throws Exception
    {
      ChannelHandlerContext context = mContext;
      if (context == null)
      {
        return;
      }
      ByteBuf buf = context.alloc().buffer();
      ByteBufOutputStream out = new ByteBufOutputStream(buf);
      encoder.encode(out, target);
      out.flush();
      if (buf.readableBytes() == 0)
      {
        buf.release();
        return;
      }
      context.writeAndFlush(buf);
    }

    private void write(Event event, SpecificAddress target) throws Exception
    {
      write((XmppEncoder) event.createEncoder(mXmppEncoderFactory), target);
    }

    private void writeRaw(String xml)
    {
      mContext.writeAndFlush(mContext.alloc().buffer().writeBytes(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx)
    {
      mContext = ctx;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
    {
      ByteBuf in = (ByteBuf) msg;
      try
      {
        byte[] bytes = new byte[in.readableBytes()];
        in.readBytes(bytes);
        mBuffer.write(bytes);
      }
      finally
      {
        in.release();
      }
      byte[] data = mBuffer.toByteArray();
      int consumed = 0;
      while (true)
      {
        int[] frame = nextFrame(data, consumed);
        if (frame == null)
        {
          break;
        }
        consumed = frame[1];
        String text = new String(data, frame[0], frame[1] - frame[0], StandardCharsets.UTF_8);
        try
        {
          process(text);
        }
        catch (Exception e)
        {
          ZELog.chat.warn("XMPP: unable to process " + text + ": " + Utils.exceptionToString(e));
        }
      }
      mBuffer.reset();
      if (data.length - consumed > MAX_STANZA_SIZE)
      {
        writeRaw("<stream:error><policy-violation xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
        mContext.close();
        return;
      }
      mBuffer.write(data, consumed, data.length - consumed);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
    {
      closeSession();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
      ZELog.chat.debug("XMPP connection error: " + cause.getMessage());
      ctx.close();
    }

    private void closeSession()
    {
      XmppSession session = mSession;
      mSession = null;
      if (session != null)
      {
        mEventManager.execOperations(Collections.<ChatOperation>singletonList(new CloseSession(session.getId())));
      }
    }

    private void process(String text) throws Exception
    {
      if (text.startsWith("<?"))
      {
        return;
      }
      if (text.startsWith("</stream:stream"))
      {
        closeSession();
        writeRaw("</stream:stream>");
        mContext.close();
        return;
      }
      if (text.startsWith("<stream:stream"))
      {
        Element open = parse(text + "</stream:stream>");
        mDomain = open.getAttribute("to");
        if (mDomain.isEmpty())
        {
          mDomain = mProvisioning.getLocalServer().getName();
        }
        write(new EventStreamStarted(EventId.fromString(UUID.randomUUID().toString()), mDomain), null);
        write(new EventXmppSessionFeatures(mAccount != null), null);
        return;
      }
      Element stanza = parse(text);
      String name = stanza.getTagName();
      if (name.equals("auth"))
      {
        authenticate(stanza);
        return;
      }
      if (mAccount == null)
      {
        writeRaw("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
        mContext.close();
        return;
      }
      if (name.equals("iq"))
      {
        iq(stanza, text);
      }
      else if (mSession == null)
      {
        return;
      }
      else if (name.equals("message"))
      {
        mSession.touch();
        message(stanza);
      }
      else if (name.equals("presence"))
      {
        mSession.touch();
        presence(stanza);
      }
    }

    private void authenticate(Element auth) throws Exception
    {
      AuthStatus status;
      if (!mChatProperties.allowUnencryptedPassword())
      {
        status = AuthStatus.NOT_REQUESTED;
      }
      else if (!"PLAIN".equals(auth.getAttribute("mechanism")))
      {
        status = AuthStatus.INVALID_CREDENTIALS;
      }
      else
      {
        status = checkCredentials(auth.getTextContent().trim());
      }
      write(new EventXmppSASLAuthentication(status), null);
    }

    private AuthStatus checkCredentials(String base64)
    {
      String[] parts;
      try
      {
        parts = new String(java.util.Base64.getDecoder().decode(base64), StandardCharsets.UTF_8).split("\u0000", -1);
      }
      catch (IllegalArgumentException e)
      {
        return AuthStatus.INVALID_CREDENTIALS;
      }
      if (parts.length != 3)
      {
        return AuthStatus.INVALID_CREDENTIALS;
      }
      String user = parts[1].contains("@") ? parts[1] : parts[1] + "@" + mDomain;
      try
      {
        Account account = mProvisioning.getAccountByName(user);
        if (account == null || !mProvisioning.authenticate(account, parts[2]))
        {
          return AuthStatus.INVALID_CREDENTIALS;
        }
        if (!mProvisioning.onLocalServer(account))
        {
          return AuthStatus.ACCOUNT_ON_OTHER_SERVER;
        }
        mAccount = account;
        return AuthStatus.SUCCESS;
      }
      catch (RuntimeException e)
      {
        ZELog.chat.warn("XMPP: authentication of " + user + " failed: " + Utils.exceptionToString(e));
        return AuthStatus.SERVER_ERROR;
      }
    }

    private void iq(Element iq, String text) throws Exception
    {
      EventId id = EventId.fromString(iq.getAttribute("id").isEmpty() ? UUID.randomUUID().toString() : iq.getAttribute("id"));
      String type = iq.getAttribute("type");
      Element child = firstChild(iq);
      String ns = child == null ? "" : child.getAttribute("xmlns");
      if (type.equals("result") || type.equals("error"))
      {
        return;
      }
      if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind"))
      {
        bind(id, child);
        return;
      }
      if (mSession == null)
      {
        write(new FeatureNotImplementedEvent(id, new SpecificAddress(mAccount.getName())), null);
        return;
      }
      mSession.touch();
      SpecificAddress self = mSession.getAddress();
      List<ChatOperation> operations = new ArrayList<ChatOperation>();
      if (ns.equals("urn:ietf:params:xml:ns:xmpp-session"))
      {
        operations.add(new XmppSendSessionEstablished(id, mSession));
      }
      else if (ns.equals("jabber:iq:roster") && type.equals("get"))
      {
        operations.add(new GetRelationships(id, mSession.getId()));
      }
      else if (ns.equals("jabber:iq:roster"))
      {
        Element item = firstChild(child);
        if (item != null)
        {
          SpecificAddress buddy = new SpecificAddress(item.getAttribute("jid"));
          if (item.getAttribute("subscription").equals("remove"))
          {
            operations.add(new RemoveFriend(self, buddy));
          }
          else if (!item.getAttribute("name").isEmpty())
          {
            operations.add(new RenameFriend(self, buddy, item.getAttribute("name")));
          }
        }
        writeRaw("<iq type='result' id='" + escape(id.toString()) + "'/>");
      }
      else if (ns.equals("urn:xmpp:ping"))
      {
        operations.add(new XmppPing(id, self));
      }
      else if (ns.equals("http://jabber.org/protocol/disco#info"))
      {
        write(new EventXmppDiscovery(id, self, mDomain), self);
      }
      else if (ns.equals("jabber:iq:privacy"))
      {
        IQPrivacyHandler handler = new IQPrivacyHandler(mSession);
        handler.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), mSchemaProvider);
        operations.addAll(handler.handle());
      }
      else if (ns.equals("urn:xmpp:jingle:1"))
      {
        for (Event event : new JingleDecoder(mSchemaProvider).decode(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))))
        {
          operations.add(new SendJingle((EventJingle) event));
        }
        writeRaw("<iq type='result' id='" + escape(id.toString()) + "'/>");
      }
      else
      {
        write(new FeatureNotImplementedEvent(id, self), self);
      }
      mEventManager.execOperations(operations);
    }

    private void bind(EventId id, Element bind) throws Exception
    {
      Element resourceElement = firstChild(bind);
      String resource = resourceElement == null ? "" : resourceElement.getTextContent().trim();
      if (resource.isEmpty())
      {
        resource = "xmpp-" + UUID.randomUUID().toString().substring(0, 8);
      }
      User user = mUserProvider.getUser(new SpecificAddress(mAccount.getName()));
      SpecificAddress address = new SpecificAddress(mAccount.getName(), resource);
      XmppSession session = new XmppSession(SessionUUID.randomUUID(), user, address, mDomain, mEventFilter, new Runnable()
      {
        @Override
        public void run()
        {
          mSession = null;
          if (mContext != null)
          {
            mContext.close();
          }
        }
      });
      mSession = session;
      session.getEventQueue().attachListener(mStanzaWriterFactory.create(this));
      write(new EventBindResult(id, address), address);
      mEventManager.execOperations(Collections.<ChatOperation>singletonList(new StartSession(session)));
    }

    private void message(Element message)
    {
      String to = message.getAttribute("to");
      if (to.isEmpty())
      {
        return;
      }
      EventId id = EventId.fromString(message.getAttribute("id").isEmpty() ? UUID.randomUUID().toString() : message.getAttribute("id"));
      SpecificAddress target = new SpecificAddress(to);
      Element body = child(message, "body");
      ChatOperation operation;
      if (body != null)
      {
        operation = new SendMessage(id, mSession.getAddress(), target, body.getTextContent());
      }
      else if (child(message, "composing") != null)
      {
        operation = new SendIsWriting(id, mSession.getAddress(), target, WritingState.IS_WRITING);
      }
      else if (child(message, "paused") != null)
      {
        operation = new SendIsWriting(id, mSession.getAddress(), target, WritingState.STOPPED_WRITING);
      }
      else if (child(message, "active") != null || child(message, "inactive") != null || child(message, "gone") != null)
      {
        operation = new SendIsWriting(id, mSession.getAddress(), target, WritingState.RESET);
      }
      else
      {
        return;
      }
      mEventManager.execOperations(Collections.singletonList(operation));
    }

    private void presence(Element presence) throws Exception
    {
      String type = presence.getAttribute("type");
      String to = presence.getAttribute("to");
      SpecificAddress self = mSession.getAddress();
      ChatOperation operation = null;
      if (type.isEmpty())
      {
        Element show = child(presence, "show");
        String value = show == null ? "" : show.getTextContent().trim();
        Status.StatusType statusType = value.equals("away") || value.equals("xa") ? Status.StatusType.AWAY
          : value.equals("dnd") ? Status.StatusType.BUSY : Status.StatusType.AVAILABLE;
        Element text = child(presence, "status");
        String message = text == null ? "" : text.getTextContent().trim();
        mAvailable = true;
        operation = new SetStatus(mSession.getId(), message.isEmpty() ? new FixedStatus(statusType) : customStatus(statusType, message));
      }
      else if (type.equals("unavailable"))
      {
        mAvailable = false;
        operation = new SetStatus(mSession.getId(), new FixedStatus(Status.StatusType.OFFLINE))
        {
          @Override
          protected boolean shouldStoreAsLastStatus()
          {
            return false;
          }
        };
      }
      else if (to.isEmpty())
      {
        return;
      }
      else if (type.equals("subscribe"))
      {
        operation = new AddFriend(EventId.randomUUID(), self, new SpecificAddress(to), "", "");
      }
      else if (type.equals("subscribed"))
      {
        operation = new AcceptFriend(self, new SpecificAddress(to));
      }
      else if (type.equals("unsubscribe") || type.equals("unsubscribed"))
      {
        operation = new RemoveFriend(self, new SpecificAddress(to));
      }
      if (operation != null)
      {
        mEventManager.execOperations(Collections.singletonList(operation));
      }
    }

    /**
     * The user's stored status of this type and text, added on first use.
     */
    private Status customStatus(Status.StatusType type, String text) throws Exception
    {
      User user = mSession.getUser();
      for (Status status : user.getStatusList())
      {
        if (status.getType() == type && text.equals(status.getText()))
        {
          return status;
        }
      }
      return user.addStatus(type, text);
    }
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
  }

  private static Element parse(String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    return document.getDocumentElement();
  }

  private static Element firstChild(Element element)
  {
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        return (Element) children.item(i);
      }
    }
    return null;
  }

  private static Element child(Element element, String name)
  {
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
      {
        return (Element) node;
      }
    }
    return null;
  }

  /**
   * The bounds {start, end} of the next complete top-level unit from offset: the stream's opening
   * tag, its closing tag, a prolog, or a whole stanza; null when the data holds no complete one.
   */
  static int[] nextFrame(byte[] data, int offset)
  {
    int i = offset;
    while (i < data.length && data[i] != '<')
    {
      i++;
    }
    if (i >= data.length)
    {
      return null;
    }
    int start = i;
    int depth = 0;
    while (i < data.length)
    {
      if (data[i] != '<')
      {
        i++;
        continue;
      }
      int end = tagEnd(data, i);
      if (end < 0)
      {
        return null;
      }
      boolean closing = i + 1 < data.length && data[i + 1] == '/';
      boolean prolog = i + 1 < data.length && (data[i + 1] == '?' || data[i + 1] == '!');
      boolean empty = data[end - 1] == '/';
      if (depth == 0 && (prolog || startsWith(data, i, "<stream:stream") || startsWith(data, i, "</stream:stream")))
      {
        return new int[]{start, end + 1};
      }
      if (!prolog)
      {
        if (closing)
        {
          depth--;
        }
        else if (!empty)
        {
          depth++;
        }
      }
      i = end + 1;
      if (depth <= 0)
      {
        return new int[]{start, i};
      }
    }
    return null;
  }

  private static int tagEnd(byte[] data, int from)
  {
    byte quote = 0;
    for (int i = from + 1; i < data.length; i++)
    {
      byte b = data[i];
      if (quote != 0)
      {
        if (b == quote)
        {
          quote = 0;
        }
      }
      else if (b == '"' || b == '\'')
      {
        quote = b;
      }
      else if (b == '>')
      {
        return i;
      }
    }
    return -1;
  }

  private static boolean startsWith(byte[] data, int at, String prefix)
  {
    byte[] p = prefix.getBytes(StandardCharsets.US_ASCII);
    if (at + p.length > data.length)
    {
      return false;
    }
    for (int i = 0; i < p.length; i++)
    {
      if (data[at + i] != p[i])
      {
        return false;
      }
    }
    return true;
  }
}
