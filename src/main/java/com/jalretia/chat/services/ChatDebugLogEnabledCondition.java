/*
 * Switch condition tied to the additional-log property: a switch may turn on only while that
 * property reads true, and may always turn off.
 */
package com.jalretia.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

@Singleton
public class ChatDebugLogEnabledCondition implements SwitchCondition
{
  private final ChatProperties mChatProperties;

  @Inject
  public ChatDebugLogEnabledCondition(ChatProperties chatProperties)
  {
    mChatProperties = chatProperties;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification n)
  {
    // No notification message is set when this returns false.
    return mChatProperties.isAdditionalLogEnabled();
  }
}
