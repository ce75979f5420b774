package com.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.util.VersionUtil;

/**
 * Utility class for accessing version information
 * for the <b>jackson-module-container</b> bundle, from within.
 */
class ModuleVersion extends VersionUtil
{
    /**
     * Shared instance. The class adds nothing to VersionUtil.
     */
    public final static ModuleVersion instance = new ModuleVersion();
}
