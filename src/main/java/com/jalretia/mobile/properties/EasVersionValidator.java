/*
 * Checks a proposed value for an EAS protocol version property before it is stored. onPreSet
 * parses the value as an EasVersion and returns it unchanged only if it is in
 * EasVersion.ALL_VERSIONS; a parse failure or an unlisted version becomes
 * InvalidEasVersionPropertyError carrying the accepted list. onPostSet does nothing.
 */
package com.jalretia.mobile.properties;

import com.jalretia.lib.Error.InvalidEasVersionPropertyError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.mobile.easfilter.EasVersion;

class EasVersionValidator implements PropertySetListener
{
  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    try
    {
      final EasVersion easVersion = new EasVersion(newValue);

      if (!EasVersion.ALL_VERSIONS.contains(easVersion))
      {
        throw new InvalidEasVersionPropertyError(
            newValue,
            EasVersion.ALL_VERSIONS_STRING
        );
      }
      return newValue;
    }
    catch (InvalidEasVersionPropertyError ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new InvalidEasVersionPropertyError(
          newValue,
          EasVersion.ALL_VERSIONS_STRING
      );
    }
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {

  }
}
