/*
 * Contract a module exposes to callers: its name, handler providers, delegated-admin permission,
 * module properties and service switches.
 */
package com.jalretia.lib;

import com.jalretia.lib.switches.ServiceSwitchProvider;

import org.jetbrains.annotations.NotNull;

public interface ZEPublicAPI {

  @NotNull
  PapiHandlerProvider getHandlerFactory();

  @NotNull
  String getModuleName();


  boolean allowDelegatedAdmin();

  PapiHandlerProvider getHandlerProvider();

  ModuleProperties getModuleProperties();

  ServiceSwitchProvider getSwitchProvider();
}
