/*
 * Limit mode: finds the lower of the two sets' highest versions and returns every known version at
 * or below it.
 */
package com.jalretia.mobile.easfilter.modes;

import com.jalretia.mobile.easfilter.EasVersion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FilterModeLimit implements FilterMode
{
  @Override
  public boolean equals( Object o )
  {
    return o instanceof FilterModeLimit;
  }

  @Override
  public int hashCode()
  {
    return getClass().hashCode();
  }

  @Override
  public String serialize()
  {
    return LIMIT;
  }

  @Override
  public String toString()
  {
    return this.serialize();
  }

  /**
   * Draws from ENABLED_VERSIONS_SET, except for EAS_120 and EAS_121 where ALL_VERSIONS_SET is
   * used, then keeps each version for which isAtMost(maxVersion) holds.
   */
  private Set<EasVersion> createLowerVersions( EasVersion maxVersion )
  {
    Set<EasVersion> lowerVersions = new HashSet<EasVersion>( 5 );
    Set<EasVersion> completeSet = EasVersion.ENABLED_VERSIONS_SET;
    if( maxVersion.equals( EasVersion.EAS_120 ) || maxVersion.equals( EasVersion.EAS_121 ) )
    {
      completeSet = EasVersion.ALL_VERSIONS_SET;
    }
    for( EasVersion version : completeSet )
    {
      if( version.isAtMost( maxVersion ) )
      {
        lowerVersions.add( version );
      }
    }
    return lowerVersions;
  }

  @Override
  public Set<EasVersion> getActualEASVersions( Set<EasVersion> filterVersions,
                                               Set<EasVersion> versionsEnabledInProperties )
  {
    // Both sets must be non-empty, since Collections.max throws NoSuchElementException on an empty
    // set.
    EasVersion maxEnabledVersion = Collections.max( versionsEnabledInProperties );
    EasVersion maxAllowedVersion = Collections.max( filterVersions );
    // Picks the smaller maximum: if the filter's highest version is at or above the enabled
    // highest, the enabled one caps the result, otherwise the filter's does.
    EasVersion lowerVersion = maxAllowedVersion.compareTo( maxEnabledVersion ) >= 0 ? maxEnabledVersion : maxAllowedVersion;
    return createLowerVersions( lowerVersion );
  }
}
