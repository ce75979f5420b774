/*
 * Supplies a Netty EventLoopGroup to code that needs one, without fixing which group it is.
 */
package com.jalretia.core.netty;

import io.netty.channel.EventLoopGroup;

public interface EventLoopGroupProvider {
  public EventLoopGroup getEventLoopGroup();
}
