/*
 * Write side of a configuration: sets an attribute, possibly rejecting the value, or deletes it.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;

public interface ConfigWriter {
    void setAttribute(Attribute attribute, Object value) throws InvalidValueForAttributeError;

    void deleteAttribute(Attribute attribute);
}
