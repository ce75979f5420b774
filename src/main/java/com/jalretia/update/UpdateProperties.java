/*
 * Empty ModuleProperties subtype, used as getModuleProperties' declared return type.
 */
package com.jalretia.update;

import com.jalretia.lib.ModuleProperties;

public class UpdateProperties extends ModuleProperties {
}
