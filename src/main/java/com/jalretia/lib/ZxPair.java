/*
 * Immutable holder of two values, either of which may be null, compared and hashed by both values
 * so it can act as a composite key.
 */
package com.jalretia.lib;

/**
 * Two values kept together; equal when both values are equal, so it can key a map or set.
 */
public class ZxPair<A, B>
{
  private final A mFirst;
  private final B mSecond;

  public ZxPair(A first, B second)
  {
    mFirst = first;
    mSecond = second;
  }

  public A first()
  {
    return mFirst;
  }

  public B second()
  {
    return mSecond;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof ZxPair))
    {
      return false;
    }
    ZxPair<?, ?> pair = (ZxPair<?, ?>) other;
    // Type arguments are not checked: ("a", 1) typed as ZxPair<String, Integer> equals a
    // ZxPair<Object, Object> holding the same values.
    return (mFirst == null ? pair.mFirst == null : mFirst.equals(pair.mFirst))
      && (mSecond == null ? pair.mSecond == null : mSecond.equals(pair.mSecond));
  }

  @Override
  public int hashCode()
  {
    // A null value counts as 0. For example, ("a", null) hashes to 31 * 97 + 0 = 3007, so equal
    // pairs always hash alike.
    return 31 * (mFirst == null ? 0 : mFirst.hashCode()) + (mSecond == null ? 0 : mSecond.hashCode());
  }

  @Override
  public String toString()
  {
    return "(" + mFirst + ", " + mSecond + ")";
  }
}
