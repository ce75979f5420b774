/*
 * Looks up public API handlers by action name and lists the action names that are known.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.UnableToFindHandlerError;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface PapiHandlerProvider {
  @NotNull ZEPAPIHandler getHandler(String action) throws UnableToFindHandlerError;
  Collection<String> handlerList();
}
