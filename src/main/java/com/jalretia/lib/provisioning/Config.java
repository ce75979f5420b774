/*
 * Joins the reader and writer sides of a configuration into one type, re-declaring their methods
 * unchanged, so one object both reads values, inherited or its own, and sets or deletes them.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;

import java.util.List;

public interface Config extends ConfigWriter, ConfigReader {
    @Override
    void setAttribute(Attribute attribute, Object value) throws InvalidValueForAttributeError;

    @Override
    List<Attribute> getAttributeList();

    @Override
    <T> T getValue(Attribute attribute);

    @Override
    <T> T getValueNotInherited(Attribute attribute);

    @Override
    String getId();

    @Override
    String getName();

    @Override
    ConfigType getType();

    @Override
    void deleteAttribute(Attribute attribute);
}
