/*
 * Guice assisted-injection factory that builds a license condition for one given module.
 */
package com.jalretia.lib.switches;

import com.jalretia.op.ModuleName;

public interface IsModuleLicensedSwitchConditionFactory
{
  IsModuleLicensedSwitchCondition create(ModuleName moduleName);
}
