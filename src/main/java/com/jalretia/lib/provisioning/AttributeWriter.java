/*
 * Writes a non-null value under a key, or deletes the key.
 */
package com.jalretia.lib.provisioning;

import org.jetbrains.annotations.NotNull;

public interface AttributeWriter {
    void setEntry(String key, @NotNull Object value);

    boolean delete(String key);
}
