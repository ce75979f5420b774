package com.jalretia.mobile.v2.as.commands;

/**
 * A parsed ActiveSync request. Each command calls back the interpreter's overload of its own type.
 */
public interface Command
{
  <T> T create(CommandInterpreter<T> interpreter);
}
