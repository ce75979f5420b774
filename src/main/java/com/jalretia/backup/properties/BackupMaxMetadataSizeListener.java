/*
 * Rejects maximum metadata size values below 20 with an error that names the property, and does
 * nothing after a set.
 */
package com.jalretia.backup.properties;

import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;

public class BackupMaxMetadataSizeListener implements PropertySetListener
{

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    // 20 itself is accepted. Non-numeric text throws NumberFormatException from Integer.valueOf.
    if( Integer.valueOf(newValue) < 20 )
      throw new InvalidValueForPropertyError(newValue, property.info().name());
    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
  }
}
