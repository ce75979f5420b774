/*
 * Runs a Netty TCP server. start binds a listening channel with one accept thread and a worker
 * group of default size, and every accepted socket gets a fresh handler from the StanzaProcessor.
 * stop closes the channel and shuts both groups down. Both methods are synchronized, and start
 * also calls stop to undo a partial start, so stop accepts fields that are still null.
 */
package com.jalretia.newchat.xmpp.netty;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceName;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * The XMPP server: client connections on the XMPP client port (5222, or the port of the system
 * property zxchat.xmpp.port), each served by its own connection handler.
 */
@Singleton
public class ChatXmppService implements Service
{
  public static final ServiceName XMPP_SERVICE_NAME = new ServiceName("xmpp");
  public static final int         XMPP_PORT         = 5222;

  private final StanzaProcessor mStanzaProcessor;
  private EventLoopGroup        mBossGroup;
  private EventLoopGroup        mWorkerGroup;
  private Channel               mChannel;

  @Inject
  public ChatXmppService(StanzaProcessor stanzaProcessor)
  {
    mStanzaProcessor = stanzaProcessor;
  }

  public int getPort()
  {
    // Integer.getInteger falls back to 5222 when the property is unset or not a number.
    return Integer.getInteger("zxchat.xmpp.port", XMPP_PORT);
  }

  @Override
  public synchronized void start() throws ServiceStartException
  {
    // One boss thread accepts connections on the single bound port, while the worker threads serve
    // the accepted sockets.
    mBossGroup = new NioEventLoopGroup(1);
    mWorkerGroup = new NioEventLoopGroup();
    try
    {
      mChannel = new ServerBootstrap()
        .group(mBossGroup, mWorkerGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>()
        {
          @Override
          protected void initChannel(SocketChannel channel)
          {
            // Each socket needs its own handler instance, because a handler keeps that
            // connection's buffer, account and session.
            channel.pipeline().addLast(mStanzaProcessor.createConnectionHandler());
          }
        })
        .bind(getPort()).sync().channel();
      ZELog.chat.info("XMPP server listening on port " + getPort());
    }
    catch (Exception e)
    {
      // Releases whatever was created before the failure, such as both event groups when bind
      // fails, so a later start begins from nothing.
      stop();
      throw new ServiceStartException("Unable to start the XMPP server on port " + getPort() + ": " + e.getMessage());
    }
  }

  @Override
  public synchronized void stop()
  {
    if (mChannel != null)
    {
      // Waits, without being interruptible, for the listening channel to close before the event
      // groups are shut down.
      mChannel.close().syncUninterruptibly();
      mChannel = null;
    }
    // mWorkerGroup is not checked separately because start always creates both groups together.
    if (mBossGroup != null)
    {
      // The graceful shutdowns are not awaited; the fields are cleared at once.
      mBossGroup.shutdownGracefully();
      mWorkerGroup.shutdownGracefully();
      mBossGroup = null;
      mWorkerGroup = null;
    }
  }
}
