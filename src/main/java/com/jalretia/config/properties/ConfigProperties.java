/*
 * Property holder for the config module; it adds nothing to ModuleProperties.
 */
package com.jalretia.config.properties;

import com.jalretia.lib.ModuleProperties;

public class ConfigProperties extends ModuleProperties {
}
