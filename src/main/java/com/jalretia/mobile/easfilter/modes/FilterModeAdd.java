/*
 * Union mode: the result holds every version enabled in properties plus every filter version.
 */
package com.jalretia.mobile.easfilter.modes;

import com.jalretia.mobile.easfilter.EasVersion;

import java.util.HashSet;
import java.util.Set;

public class FilterModeAdd implements FilterMode
{
  /**
   * Every FilterModeAdd equals every other, and hashCode comes from the class, so the two stay
   * consistent.
   */
  @Override
  public boolean equals( Object o )
  {
    return o instanceof FilterModeAdd;
  }

  @Override
  public int hashCode()
  {
    return getClass().hashCode();
  }

  @Override
  public String serialize()
  {
    return ADD;
  }

  @Override
  public String toString()
  {
    return this.serialize();
  }

  @Override
  public Set<EasVersion> getActualEASVersions( Set<EasVersion> filterVersions, Set<EasVersion> versionsEnabledInProperties )
  {
    // A fresh set is built so neither argument changes; e.g. enabled {A,B} and filter {B,C} give
    // {A,B,C}.
    Set<EasVersion> versionsToReturn = new HashSet<EasVersion>();
    versionsToReturn.addAll( versionsEnabledInProperties );
    versionsToReturn.addAll( filterVersions );
    return versionsToReturn;
  }
}
