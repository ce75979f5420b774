/*
 * Declares reading an entry by key with or without inheritance, exposing the ObjectId read for,
 * and building Config objects through a ConfigProvider.
 */
package com.jalretia.lib.provisioning;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AttributeReader
{
    @Nullable Object getEntry(String key);
    @Nullable  Object getEntryNotInherited(String key);

    @NotNull
    public List<Config> createConfig(ConfigProvider configProvider);

    public @NotNull ObjectId getId();
}
