/*
 * Holds the properties of a module, keyed by name, and is filled exactly once by a
 * PropertyPopulator. Reads through get, contains or iteration are only allowed after populate, and
 * fail with a RuntimeException before it.
 */
package com.jalretia.lib;

import com.jalretia.datatypes.ZxInvalidParameterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleProperties implements Iterable<String> {
  private Map<String, Property> mProperties;
  private boolean               mPopulated;

  public ModuleProperties() {
    mPopulated = false;
    // Until populate runs, the map is an empty immutable map.
    mProperties = Collections.emptyMap();
  }

  public void populate(PropertyPopulator propertyPopulator) {
    // Populating a second time is rejected, so the property set cannot change once it has been
    // read.
    if(mPopulated) {
      throw new RuntimeException("Module properties populated twice");
    }

    mProperties = new HashMap<>(8);

    ArrayList<Property> propertyList = new ArrayList<>(8);
    propertyPopulator.populate(propertyList);

    for(Property prop : propertyList) {
      // Properties are keyed by info().name(); if two share a name, the later one in the
      // populator's list replaces the earlier one.
      mProperties.put(prop.info().name(), prop);
    }
    mPopulated = true;
  }

  private void assertPopulated() {
    if(!mPopulated) {
      throw new RuntimeException("Invalid usage of unpopulated module properties");
    }
  }

  public Property get(String key) throws ZxInvalidParameterException {
    assertPopulated();
    // A missing key gives a ZxInvalidParameterException instead of null, so callers can count on a
    // non-null Property.
    if(contains(key)) return mProperties.get(key);
    else throw new ZxInvalidParameterException("Property " + key + " not found");
  }

  public boolean contains(String key) {
    assertPopulated();
    return mProperties.containsKey(key);
  }

  @Override
  public Iterator<String> iterator() {
    assertPopulated();
    // Iteration yields only the property names, in the HashMap's order, which is not the order the
    // populator used.
    return mProperties.keySet().iterator();
  }
}
