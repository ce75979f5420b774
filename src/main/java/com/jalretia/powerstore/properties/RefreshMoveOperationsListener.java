/*
 * Guards and reacts to changes of the move start time. onPreSet accepts only an integer hour from
 * 0 to 23 and returns it unchanged, and onPostSet asks MoveOperationService to refresh after the
 * value is stored.
 */
package com.jalretia.powerstore.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidHourError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.powerstore.MoveOperationService;

@Singleton
public class RefreshMoveOperationsListener implements PropertySetListener
{
  private final MoveOperationService mMoveOperationService;

  @Inject
  public RefreshMoveOperationsListener(
    MoveOperationService moveOperationService
  )
  {
    mMoveOperationService = moveOperationService;
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    // A value of "24" or "-1" raises InvalidHourError. Non-numeric text such as "2am" makes
    // parseInt throw NumberFormatException instead.
    if(0 <= Integer.parseInt(newValue) && 23 >= Integer.parseInt(newValue))
    {
      return newValue;
    }
    else
    {
      throw new InvalidHourError();
    }
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    // The refresh runs on every set, even when the value did not change, because oldValue is not
    // compared.
    mMoveOperationService.refresh();
  }
}
