/*
 * Typed read accessors over the module's configuration keys. Each accessor fetches its key through
 * the inherited get and converts it to a boolean, int or long; the keys are registered with their
 * defaults by PowerstorePropertyPopulator.
 */
package com.jalretia.powerstore.properties;

import com.google.inject.Singleton;
import com.jalretia.lib.ModuleProperties;

@Singleton
public class PowerstoreProperties extends ModuleProperties
{
  public static final String KEY_MODULE_ENABLED_AT_STARTUP = "ZxPowerstore_ModuleEnabledAtStartup";
  public static final String KEY_MOVE_SCHEDULING           = "ZxPowerstore_MoveSchedulingEnabled";
  public static final String KEY_MOVE_START_TIME           = "ZxPowerstore_MoveStartTime";
  public static final String KEY_ENABLE_HSM_ON_NE          = "ZxPowerstore_EnableHsmOnNe";
  public static final String KEY_SPACE_THRESHOLD           = "ZxPowerstore_SpaceThreshold";

  /*
    DEFAULT VALUES GO INTO PowerstorePropertyPopulator.java
   */

  public boolean isModuleEnabledOnStartup()
  {
    return get(KEY_MODULE_ENABLED_AT_STARTUP).getBoolean();
  }

  public boolean isMoveSchedulingEnabled()
  {
    return get(KEY_MOVE_SCHEDULING).getBoolean();
  }

  public int getMoveStartTime()
  {
    // This is an hour of the day, defaulting to 2. RefreshMoveOperationsListener rejects values
    // outside 0 to 23 when the property is set.
    return get(KEY_MOVE_START_TIME).getInteger();
  }

  public boolean isHSMEnabledOnNE()
  {
    return get(KEY_ENABLE_HSM_ON_NE).getBoolean();
  }

  public long getSpaceThreshold()
  {
    // The value is in megabytes per the populator's description, with a default of 1024.
    return get(KEY_SPACE_THRESHOLD).getLong();
  }
}
