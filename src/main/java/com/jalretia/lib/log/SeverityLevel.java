/*
 * Converts levels to and from a byte and text; since the byte is the constant's position,
 * reordering or inserting constants changes what stored values mean.
 */
package com.jalretia.lib.log;

import java.security.InvalidParameterException;

/**
 * Levels of logs and notifications, least severe first. The byte form is the position: 0 DEBUG,
 * 1 INFORMATION, 2 WARNING, 3 ERROR, 4 CRITICAL; it is how the level is stored in the config.
 */
public enum SeverityLevel
{
  DEBUG,
  INFORMATION,
  WARNING,
  ERROR,
  CRITICAL;

  public byte toByte()
  {
    return (byte) ordinal();
  }

  public static SeverityLevel fromByte(byte value)
  {
    SeverityLevel[] levels = values();
    if (value < 0 || value >= levels.length)
    {
      throw new InvalidParameterException("Invalid severity level " + value);
    }
    return levels[value];
  }

  /**
   * Accepts the byte form ("0".."4") or a level name in any case.
   */
  public static SeverityLevel fromString(String value)
  {
    if (value == null)
    {
      throw new InvalidParameterException("Missing severity level");
    }
    String text = value.trim();
    try
    {
      // Numbers are tried first, and only NumberFormatException falls through to the names, so "7"
      // parses as a byte and then fails in fromByte instead of being compared to names.
      return fromByte(Byte.parseByte(text));
    }
    catch (NumberFormatException ignored)
    {
    }
    // Names must match in full after trimming: " warning " gives WARNING, but "warn" does not.
    for (SeverityLevel level : values())
    {
      if (level.name().equalsIgnoreCase(text))
      {
        return level;
      }
    }
    throw new InvalidParameterException("Invalid severity level " + value);
  }
}
