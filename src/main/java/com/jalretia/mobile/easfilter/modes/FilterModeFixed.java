/*
 * Fixed mode: the filter's versions replace the enabled ones outright, and all instances are equal
 * to one another.
 */
package com.jalretia.mobile.easfilter.modes;

import com.jalretia.mobile.easfilter.EasVersion;

import java.util.Set;

public class FilterModeFixed implements FilterMode
{
  @Override
  public boolean equals( Object o )
  {
    return o instanceof FilterModeFixed;
  }

  @Override
  public int hashCode()
  {
    return getClass().hashCode();
  }

  @Override
  public String serialize()
  {
    return FIXED;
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
    // Returns the caller's set itself, not a copy, so changing the result changes filterVersions;
    // the enabled versions are not used.
    return filterVersions;
  }
}
