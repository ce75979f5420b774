/*
 * A value holder whose null means absent, with value-based equals and hashCode. Jackson writes and
 * reads it as an object with one property, "value", so an absent value is written as null and read
 * back as absent.
 */
package com.jalretia.mobile.v2.as.commands;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.jetbrains.annotations.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. A null value means absent. Stored in the command cache and sent
 * between servers as JSON under "value".
 */
public class Optional<T>
{
  /**
   * The annotation makes Jackson write the private field directly under "value".
   */
  @JsonProperty("value")
  private final T mValue;

  public Optional()
  {
    mValue = null;
  }

  /**
   * Jackson builds instances through this constructor from the "value" property. A missing or null
   * property gives an absent Optional.
   */
  @JsonCreator
  public Optional(@JsonProperty("value") @Nullable T value)
  {
    mValue = value;
  }

  public boolean hasValue()
  {
    return mValue != null;
  }

  /**
   * Kept out of JSON because serializing through the getter would throw for an absent value.
   */
  @JsonIgnore
  public T getValue()
  {
    if( mValue == null )
    {
      throw new NoSuchElementException("Optional has no value");
    }
    return mValue;
  }

  public T optValue(T defaultValue)
  {
    // For example, an absent Optional<Long> with optValue(30L) returns 30.
    return mValue == null ? defaultValue : mValue;
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    Object other = ((Optional<?>) o).mValue;
    // Two absent Optionals are equal, and so are present ones whose values are equal.
    return mValue == null ? other == null : mValue.equals(other);
  }

  @Override
  public int hashCode()
  {
    // Absent hashes to 0, which keeps hashCode consistent with equals.
    return mValue == null ? 0 : mValue.hashCode();
  }

  @Override
  public String toString()
  {
    // The value's own toString is used, so the text is for logs only.
    return mValue == null ? "Optional.empty" : "Optional[" + mValue + "]";
  }
}
