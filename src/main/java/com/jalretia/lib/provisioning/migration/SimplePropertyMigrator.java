/*
 * Moves one legacy string setting into a new attribute of the global config. migrate reads the
 * legacy key and converts the text with the ValueMigrator. It then stores the result through
 * GlobalConfig.setAttribute and finally sets the legacy key to null. A missing legacy value,
 * returned as the null default, makes migrate do nothing.
 */
package com.jalretia.lib.provisioning.migration;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.op.ModuleName;

public class SimplePropertyMigrator implements PropertyMigrator
{

  private final ModuleName  mModuleName;
  private final String      mLegacyKey;
  private final Attribute   mNewAttribute;
  private final ValueMigrator mValueMigrator;

  public SimplePropertyMigrator(
    ModuleName module,
    String key,
    Attribute attr,
    ValueMigrator migrator
  )
  {
    mModuleName = module;
    mLegacyKey = key;
    mNewAttribute = attr;
    mValueMigrator = migrator;
  }

  @Override
  public ModuleName getModuleName()
  {
    return mModuleName;
  }

  @Override
  public void migrate(
    ConfigAccessor configAccessor, ConfigProvider configProvider
  ) throws InvalidValueForAttributeError
  {
    String previousValue = configAccessor.get(mLegacyKey, null);
    if(previousValue != null)
    {
      GlobalConfig config = configProvider.getGlobalConfig();
      Object      value = mValueMigrator.migrate(previousValue);

      // The legacy key is cleared only after setAttribute returns. If setAttribute throws
      // InvalidValueForAttributeError, the legacy value stays in place.
      config.setAttribute(mNewAttribute, value);
      configAccessor.set(mLegacyKey, null);
    }
  }

}
