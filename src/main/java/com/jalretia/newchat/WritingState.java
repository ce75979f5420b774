/*
 * Typing states, parsed from text.
 */
package com.jalretia.newchat;

/**
 * Typing state a user announces to a buddy.
 */
public enum WritingState
{
  IS_WRITING,
  STOPPED_WRITING,
  RESET;

  /**
   * Case-insensitive name match; any other value, including null, gives RESET.
   */
  public static WritingState fromString(String value)
  {
    for (WritingState state : values())
    {
      if (state.name().equalsIgnoreCase(value))
      {
        return state;
      }
    }
    return RESET;
  }
}
