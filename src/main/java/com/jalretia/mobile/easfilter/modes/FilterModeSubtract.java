/*
 * Subtract mode: the result is the enabled versions minus those named by the filter.
 */
package com.jalretia.mobile.easfilter.modes;

import com.jalretia.mobile.easfilter.EasVersion;

import java.util.HashSet;
import java.util.Set;

public class FilterModeSubtract implements FilterMode
{
  @Override
  public boolean equals( Object o )
  {
    return o instanceof FilterModeSubtract;
  }

  @Override
  public int hashCode()
  {
    return getClass().hashCode();
  }

  @Override
  public String serialize()
  {
    return SUBTRACT;
  }

  @Override
  public String toString()
  {
    return this.serialize();
  }

  @Override
  public Set<EasVersion> getActualEASVersions( Set<EasVersion> filterVersions,
                                               Set<EasVersion> versionsEnabledInProperties )
  {
    // A new set is returned and neither argument changes; e.g. enabled {A,B,C} with filter {B,D}
    // gives {A,C}, since filter versions that are not enabled have no effect.
    Set<EasVersion> versionsToReturn = new HashSet<EasVersion>();
    for( EasVersion version: versionsEnabledInProperties )
    {
      if( !filterVersions.contains( version ) )
      {
        versionsToReturn.add( version );
      }
    }
    return versionsToReturn;
  }
}
