/*
 * Maps a mode name, ignoring case, to a new instance of the matching FilterMode class through
 * reflection.
 */
package com.jalretia.mobile.easfilter.modes;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class FilterModeFactory
{
  /**
   * Keys are the FilterMode name constants; each mapped class needs a no-argument constructor for
   * newInstance.
   */
  private final Map<String, Class<? extends FilterMode>> mNameToClass;

  public FilterModeFactory()
  {
    mNameToClass = new HashMap<String, Class<? extends FilterMode>>();
    mNameToClass.put(FilterMode.ADD, FilterModeAdd.class);
    mNameToClass.put(FilterMode.SUBTRACT, FilterModeSubtract.class);
    mNameToClass.put(FilterMode.FIXED, FilterModeFixed.class);
    mNameToClass.put(FilterMode.LIMIT, FilterModeLimit.class);
  }

  public FilterMode fromString( String modeString ) throws Exception
  {
    // Lowercasing lets "Limit" or "LIMIT" resolve to the "limit" entry; a null name throws
    // NullPointerException here.
    modeString = modeString.toLowerCase();
    if(mNameToClass.containsKey(modeString))
    {
      Class<? extends FilterMode> modeClass = mNameToClass.get(modeString);
      return modeClass.newInstance();
    }
    else
    {
      // Unknown names fail with the accepted keys listed in the message.
      throw new InvalidParameterException("Invalid mode "+modeString+". Valid modes: "+mNameToClass.keySet());
    }
  }
}
