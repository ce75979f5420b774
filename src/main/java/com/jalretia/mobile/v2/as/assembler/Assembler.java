/*
 * Turns a parsed Command into an Action by letting the command choose its own creation call on the
 * injected BasicCommandInterpreter, which keeps per-command logic out of this class.
 */
package com.jalretia.mobile.v2.as.assembler;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.commands.Command;

public class Assembler
{
  private final BasicCommandInterpreter mBasicCommandInterpreter;

  @Inject
  public Assembler(BasicCommandInterpreter basicCommandInterpreter)
  {
    mBasicCommandInterpreter = basicCommandInterpreter;
  }

  public Action createAction(Command command)
  {
    return command.create(mBasicCommandInterpreter);
  }
}
