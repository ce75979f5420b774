/*
 * Clamps the save-undelivered interval into the range set by ChatProperties before it is stored;
 * nothing happens after a set.
 */
package com.jalretia.chat.properties;

import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;

@Singleton
public class MessageSaveUndeliveredListener implements PropertySetListener
{
  public MessageSaveUndeliveredListener()
  {
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    // Non-numeric or null text makes parseInt throw NumberFormatException.
    final Integer minutes = Integer.parseInt(newValue, 10);
    // E.g. "0" becomes "1", "50000" becomes "43200", and in-range text such as "0180" is returned
    // as given.
    if (minutes < ChatProperties.MIN_INTERVAL_MINUTES) {
      newValue = String.valueOf(ChatProperties.MIN_INTERVAL_MINUTES);
    } else if (minutes > ChatProperties.MAX_INTERVAL_MINUTES) {
      newValue = String.valueOf(ChatProperties.MAX_INTERVAL_MINUTES);
    }

    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
  }
}
