package com.jalretia.lib.provisioning.migration;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.op.ModuleName;

/**
 * Moves one legacy configuration entry into provisioning attributes for a given module.
 */
public interface PropertyMigrator
{

  void migrate(ConfigAccessor configAccessor, ConfigProvider configProvider)
    throws InvalidValueForAttributeError;

  /**
   * Get the module which this migrator is relevant for
   * @return a ModuleName referring to the relevant module
   */
  ModuleName getModuleName();

}
