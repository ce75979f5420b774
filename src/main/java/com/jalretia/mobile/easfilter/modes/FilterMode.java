/*
 * Combines a filter's EAS versions with the versions enabled in properties into a final set; the
 * four constants are each mode's serialized name and factory key.
 */
package com.jalretia.mobile.easfilter.modes;

import com.jalretia.mobile.easfilter.EasVersion;

import java.util.Set;

public interface FilterMode
{
  public final static String ADD       = "add";
  public final static String SUBTRACT  = "subtract";
  public final static String FIXED     = "fixed";
  public final static String LIMIT     = "limit";

  public String serialize();

  public Set<EasVersion> getActualEASVersions( Set<EasVersion> filterVersions, Set<EasVersion> versionsEnabledInProperties );
}
