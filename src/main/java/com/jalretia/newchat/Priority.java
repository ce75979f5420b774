/*
 * Ranks destination providers by an int; compareTo orders by that value alone.
 */
package com.jalretia.newchat;

/**
 * Order in which the router hands an event to destination providers: higher first.
 */
public class Priority implements Comparable<Priority>
{
  /**
   * Integer.MAX_VALUE, so no priority compares above it.
   */
  public static final Priority HIGHEST_PRIORITY = new Priority(Integer.MAX_VALUE);

  private final int mValue;

  public Priority(int value)
  {
    mValue = value;
  }

  public int getValue()
  {
    return mValue;
  }

  @Override
  public int compareTo(Priority other)
  {
    return Integer.compare(mValue, other.mValue);
  }
}
