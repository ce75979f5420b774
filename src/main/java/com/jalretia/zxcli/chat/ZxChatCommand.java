/*
 * Base class for chat commands: both constructors pass straight to ZxCommand, and getModuleName
 * reports ZxChat for every subclass.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public abstract class ZxChatCommand extends ZxCommand {
  public ZxChatCommand(ZxCommand parent) {
    super(parent);
  }

  public ZxChatCommand(ZxCommand parent, ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override public String getModuleName() {
    return "ZxChat";
  }
}
