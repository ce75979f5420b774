/*
 * Callback that adds a module's Property objects to the list it is given.
 */
package com.jalretia.lib;

import java.util.List;

public interface PropertyPopulator {
  void populate(List<Property> properties);
}
