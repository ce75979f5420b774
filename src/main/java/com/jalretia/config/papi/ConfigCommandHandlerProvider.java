/*
 * Guice assisted-injection factory giving a ConfigCommandHandler bound to one config type.
 */
package com.jalretia.config.papi;

import com.jalretia.lib.provisioning.ConfigType;

public interface ConfigCommandHandlerProvider
{
  ConfigCommandHandler create(ConfigType configType);
}
