/*
 * Holds one value, possibly null, and a link to another ConfigValue returned as the inherited
 * value, so values can form a chain; hasValue is true only for non-null values.
 */
package com.jalretia.lib.provisioning;

import org.jetbrains.annotations.Nullable;

public class ConfigValue {
    private final Object mValue;
    private final ConfigValue mConfigValue;

    public ConfigValue(Object value) {
        this(value, null);
    }

    public ConfigValue(Object value, ConfigValue configValue) {
        mValue = value;
        mConfigValue = configValue;
    }

    @Nullable
    public Object getValue() {
        return mValue;
    }

    public boolean hasValue() {
        return mValue != null;
    }

    public ConfigValue getInheritedValue() {
        return mConfigValue;
    }
}
