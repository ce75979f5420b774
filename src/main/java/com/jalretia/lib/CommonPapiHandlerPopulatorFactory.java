/*
 * Factory whose create parameters match the @Assisted ones of CommonPapiHandlerPopulator's
 * constructor, which lets Guice's assisted injection build that populator with the
 * OperationManager filled in from the injector.
 */
package com.jalretia.lib;

import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.op.ModuleName;

/**
 * Builds the populator of the handlers every module shares (services and operations), bound to one
 * module and its switches.
 */
public interface CommonPapiHandlerPopulatorFactory
{
  PapiHandlerPopulator create(ModuleName moduleName, ServiceSwitchProvider serviceSwitchProvider);
}
