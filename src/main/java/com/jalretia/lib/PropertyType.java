/*
 * Names the kinds of value a module property can hold. Each constant overrides validate to say
 * which texts it accepts, and null is never accepted.
 */
package com.jalretia.lib;

/**
 * Kind of value a module property holds, and which texts are valid for it.
 */
public enum PropertyType
{
  /**
   * "true" or "false", in any case.
   */
  BOOL
  {
    @Override
    public boolean validate(String value)
    {
      return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
    }
  },
  /**
   * A whole number (it is read back with Long/Integer parsing).
   */
  NUMBER
  {
    @Override
    public boolean validate(String value)
    {
      if (value == null)
      {
        return false;
      }
      try
      {
        // Long.parseLong accepts an optional sign, so "-3" and "+5" pass. "1.0", " 5" and values
        // beyond the long range fail.
        Long.parseLong(value);
        return true;
      }
      catch (NumberFormatException ex)
      {
        return false;
      }
    }
  },
  STRING
  {
    @Override
    public boolean validate(String value)
    {
      // Any non-null text is accepted, the empty string included.
      return value != null;
    }
  };

  public abstract boolean validate(String value);
}
