/*
 * Converts a stored string back into a command of type T.
 */
package com.jalretia.mobile.v2.as.commands.cache;

import com.jalretia.mobile.v2.as.commands.Command;

public interface CommandCacheParser<T extends Command>
{
  T parse(String value);
}
