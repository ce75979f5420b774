/*
 * Switch provider type for the chat module, adding no members of its own.
 */
package com.jalretia.chat.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface ChatModuleSwitches extends ServiceSwitchProvider
{
}
