/*
 * Switch named "soap" that gates ChatSoapService under the condition passed in.
 */
package com.jalretia.chat.services;

import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchCondition;

public class ChatSoapSwitch extends SimpleServiceSwitch
{
  public ChatSoapSwitch(SwitchCondition condition, ChatSoapService chatSoapService)
  {
    super("soap", condition, chatSoapService);
  }
}
