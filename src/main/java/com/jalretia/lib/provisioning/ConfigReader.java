/*
 * Read side of a configuration: its attributes, values with or without inheritance, and identity.
 */
package com.jalretia.lib.provisioning;

import java.util.List;

public interface ConfigReader {
    List<Attribute> getAttributeList();
    <T> T getValue(Attribute attribute);
    <T> T getValueNotInherited(Attribute attribute);
    String getId();
    String getName();
    ConfigType getType();
}
