/*
 * Hooks around Property.set: onPreSet may return a replacement value or throw to refuse it, and
 * onPostSet gets the old value.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.InvalidValueForPropertyError;

public interface PropertySetListener {
  String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError;
  void onPostSet(Property property, String oldValue);
}
