/*
 * Wraps an ArrayList, and AbstractList builds its List behaviour on the overridden get, set, add,
 * remove and size, so iteration, equals and hashCode follow the elements. Typed getters go through
 * get, which checks the index, and convert values with JSONObject's shared helpers toBoolean,
 * toNumber, toText and toJSONObject. A converted nested object or array is written back into its
 * slot, so later reads return that same instance and changes to it persist. toString uses
 * JSONObject's writer.
 */
package com.jalretia.lib.json;

import com.jalretia.lib.ContainerList;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

import org.jetbrains.annotations.Nullable;

/**
 * A JSON array. It is also a List; put appends and returns the array itself so calls can be
 * chained. Typed getters throw JSONException for an index out of range or a value of the wrong
 * type.
 */
public class JSONArray extends AbstractList<Object> implements RandomAccess
{
  /**
   * Null elements are kept as elements, unlike JSONObject.put, which removes the key on null.
   */
  private final List<Object> mList;

  public JSONArray()
  {
    mList = new ArrayList<Object>();
  }

  public JSONArray(Collection<?> collection)
  {
    // The collection's elements are taken as they are, without conversion.
    mList = new ArrayList<Object>(collection);
  }

  public static JSONArray fromString(String text) throws JSONException
  {
    // The text must parse to an array at the top level; an object or scalar document raises
    // JSONException.
    Object value = new JSONTokenizer(text).readDocument();
    if (!(value instanceof JSONArray))
    {
      throw new JSONException("JSON text is not an array");
    }
    return (JSONArray) value;
  }

  /**
   * Returns null instead of throwing when the value is not list-like, so callers can choose
   * between an error and a default.
   */
  static JSONArray toJSONArray(Object value)
  {
    if (value instanceof JSONArray)
    {
      return (JSONArray) value;
    }
    if (value instanceof ContainerList)
    {
      // Container lists are converted deeply, with nested containers becoming JSONObjects.
      return (JSONArray) JSONObject.fromContainerValue(value);
    }
    if (value instanceof Collection)
    {
      return new JSONArray((Collection<?>) value);
    }
    if (value != null && value.getClass().isArray())
    {
      JSONArray array = new JSONArray();
      int length = Array.getLength(value);
      // Works for primitive arrays too, because Array.get boxes each element: int[] {1, 2} becomes
      // [1, 2] of Integers.
      for (int i = 0; i < length; i++)
      {
        array.add(Array.get(value, i));
      }
      return array;
    }
    return null;
  }

  public JSONArray put(Object value)
  {
    mList.add(value);
    return this;
  }

  /**
   * Behaves like put(Object); the overload only affects which method the compiler picks.
   */
  public JSONArray put(JSONObject value)
  {
    mList.add(value);
    return this;
  }

  public int length()
  {
    return mList.size();
  }

  @Override
  public int size()
  {
    return mList.size();
  }

  @Override
  public void add(int index, Object element)
  {
    mList.add(index, element);
  }

  @Override
  public Object set(int index, Object element)
  {
    return mList.set(index, element);
  }

  @Override
  public Object remove(int index)
  {
    return mList.remove(index);
  }

  @Override
  public void clear()
  {
    mList.clear();
  }

  /**
   * The value at the index, which must be in range (its value may be null).
   */
  @Override
  public Object get(int index) throws JSONException
  {
    if (index < 0 || index >= mList.size())
    {
      // An out-of-range index throws JSONException, which is unchecked, instead of
      // IndexOutOfBoundsException. AbstractList's iterator and equals also call this method.
      throw new JSONException("JSONArray[" + index + "] not found.");
    }
    return mList.get(index);
  }

  @Nullable
  public Object opt(int index)
  {
    // An out-of-range index and a null element both give null, so opt cannot tell them apart.
    return index < 0 || index >= mList.size() ? null : mList.get(index);
  }

  private Object getNonNull(int index) throws JSONException
  {
    Object value = get(index);
    if (value == null)
    {
      throw new JSONException("JSONArray[" + index + "] is null.");
    }
    return value;
  }

  public String getString(int index) throws JSONException
  {
    Object value = getNonNull(index);
    // Strings come back unchanged; numbers, booleans and enums come back as plain text, and nested
    // values as JSON text. For example, 5 gives "5".
    return JSONObject.toText(value);
  }

  public String optString(int index)
  {
    Object value = opt(index);
    if (value == null)
    {
      // A missing or null element gives the empty string, never null.
      return "";
    }
    return JSONObject.toText(value);
  }

  public boolean getBoolean(int index) throws JSONException
  {
    // Accepts a Boolean or the strings "true" and "false" in any case; "yes" or 1 throws.
    Boolean value = JSONObject.toBoolean(getNonNull(index));
    if (value == null)
    {
      throw new JSONException("JSONArray[" + index + "] is not a Boolean.");
    }
    return value;
  }

  public long getLong(int index) throws JSONException
  {
    return getNumber(index).longValue();
  }

  public int getInt(int index) throws JSONException
  {
    // intValue truncates and wraps: 3.9 gives 3, and the long 2^32 + 5 gives 5. A string such as
    // "7" is parsed through toNumber.
    return getNumber(index).intValue();
  }

  public Integer getInteger(int index) throws JSONException
  {
    return getNumber(index).intValue();
  }

  public double getDouble(int index) throws JSONException
  {
    return getNumber(index).doubleValue();
  }

  private Number getNumber(int index) throws JSONException
  {
    Number value = JSONObject.toNumber(getNonNull(index));
    if (value == null)
    {
      throw new JSONException("JSONArray[" + index + "] is not a number.");
    }
    return value;
  }

  public JSONObject getJSONObject(int index) throws JSONException
  {
    JSONObject value = JSONObject.toJSONObject(getNonNull(index));
    if (value == null)
    {
      throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }
    // The slot is replaced so that a Map or Container converted to a new JSONObject is what later
    // reads see, and edits to it persist.
    mList.set(index, value);
    return value;
  }

  @Nullable
  public JSONObject optJSONObject(int index)
  {
    // An out-of-range, null or non-map element gives null, and nothing is written back.
    JSONObject value = JSONObject.toJSONObject(opt(index));
    if (value != null)
    {
      mList.set(index, value);
    }
    return value;
  }

  public JSONArray getJSONArray(int index) throws JSONException
  {
    // Unlike JSONObject.getJSONArray, string text is not parsed here; a string element throws.
    JSONArray value = toJSONArray(getNonNull(index));
    if (value == null)
    {
      throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }
    mList.set(index, value);
    return value;
  }

  /**
   * Compact JSON text of this array.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    JSONObject.writeValue(sb, this);
    return sb.toString();
  }
}
