/*
 * Keyed store for commands: test for, load and save a Command under a string key.
 */
package com.jalretia.mobile.v2.as.commands.cache;

import com.jalretia.mobile.v2.as.commands.Command;

public interface CacheStorage
{
  <T extends Command> T loadCommand(String commandKey);

  boolean hasCommand(String commandKey);

  void storeCommand(Command command, String commandKey);
}
