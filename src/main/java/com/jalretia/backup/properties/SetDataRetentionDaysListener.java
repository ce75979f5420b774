/*
 * Validates a retention-days value before it is stored: the string must parse as an int that is
 * zero or more, otherwise InvalidBackupRetentionDaysError is raised.
 */
package com.jalretia.backup.properties;

import com.jalretia.lib.Error.InvalidBackupRetentionDaysError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;

public class SetDataRetentionDaysListener implements PropertySetListener
{
  @Override
  public String onPreSet(Property property, String newValue)
    throws InvalidValueForPropertyError
  {
    try
    {
      int retentionDays = Integer.valueOf(newValue);
      if (retentionDays < 0)
      {
        throw new InvalidBackupRetentionDaysError();
      }
    }
    catch (NumberFormatException ex)
    {
      // Text that is not numeric, null or outside the int range, such as "abc" or "3000000000",
      // ends here; "0" and "30" pass.
      throw new InvalidBackupRetentionDaysError();
    }
    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
  }
}
