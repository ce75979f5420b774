/*
 * Switch named "xmpp" that gates ChatXmppService under the condition passed in by its creator.
 */
package com.jalretia.chat.services;

import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.newchat.xmpp.netty.ChatXmppService;

public class ChatXmppSwitch extends SimpleServiceSwitch
{
  public ChatXmppSwitch(SwitchCondition condition, ChatXmppService service)
  {
    super("xmpp", condition, service);
  }
}
