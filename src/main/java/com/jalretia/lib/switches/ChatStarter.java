/*
 * Lets Guice supply the chat module's switch provider to ModuleStarter, so start() turns on that
 * module's top-level switch.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.chat.services.ChatModuleSwitches;
import com.jalretia.notification.ZENotifier;

public class ChatStarter extends ModuleStarter
{
  @Inject
  public ChatStarter(ZENotifier notifier, ChatModuleSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }
}
