/*
 * Backs the object with a LinkedHashMap, so keys keep insertion order both when iterated and when
 * written out. Values enter through put, the constructors or the tokenizer, and are read back
 * through typed getters. Those getters share the static converters toBoolean, toNumber, toText and
 * toJSONObject with JSONArray. Getters that convert a nested map, container, list or JSON text
 * write the result back under its key, so later reads return the same instance. writeValue is the
 * single serializer for both classes; it recurses through maps, containers, iterables and arrays
 * and uses quote for string literals.
 */
package com.jalretia.lib.json;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerList;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JSON object: keys in insertion order, values String, Number, Boolean, JSONObject, JSONArray
 * or null. It is also a Map, and put returns the object itself so calls can be chained. get and
 * getString return null for a missing key, getJSONArray an empty array; the other typed getters
 * throw JSONException for a missing key or a value of the wrong type; opt getters return a default
 * instead.
 */
public class JSONObject extends AbstractMap<String, Object>
{
  /**
   * Can hold null values only when they came in through the Map or copy constructors or through
   * the backing map; put never stores null.
   */
  private final Map<String, Object> mMap;

  public JSONObject()
  {
    mMap = new LinkedHashMap<String, Object>();
  }

  public JSONObject(@NotNull Map<String, ?> map)
  {
    this();
    for (Map.Entry<String, ?> entry : map.entrySet())
    {
      // Null keys are dropped, but null values are kept, unlike put, which removes the key.
      if (entry.getKey() != null)
      {
        mMap.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Copies the container deeply: nested containers become JSONObjects and container lists become
   * JSONArrays.
   */
  public JSONObject(@NotNull Container container)
  {
    this();
    for (Map.Entry<String, Object> entry : container.getPrivateMap().entrySet())
    {
      // Each value goes through fromContainerValue, so containers and container lists at any depth
      // are converted.
      mMap.put(entry.getKey(), fromContainerValue(entry.getValue()));
    }
  }

  /**
   * Copies the named keys of another object; names it does not hold are skipped.
   */
  public JSONObject(@NotNull JSONObject source, @Nullable String[] names)
  {
    this();
    if (names != null)
    {
      for (String name : names)
      {
        // has, not a null check, decides, so a key whose value is null is copied with its null.
        if (source.has(name))
        {
          mMap.put(name, source.opt(name));
        }
      }
    }
  }

  public static JSONObject fromString(String text) throws JSONException
  {
    Object value = new JSONTokenizer(text).readDocument();
    if (!(value instanceof JSONObject))
    {
      // The message quotes at most the first 64 characters of the text.
      throw new JSONException("JSON text is not an object: " + abbreviate(text));
    }
    return (JSONObject) value;
  }

  /**
   * Recursion handles any depth. All other values, including plain Maps and Lists, are returned
   * unchanged.
   */
  static Object fromContainerValue(Object value)
  {
    if (value instanceof Container)
    {
      return new JSONObject((Container) value);
    }
    if (value instanceof ContainerList)
    {
      JSONArray array = new JSONArray();
      for (Object item : (ContainerList<?>) value)
      {
        array.add(fromContainerValue(item));
      }
      return array;
    }
    return value;
  }

  private static String abbreviate(String text)
  {
    if (text == null)
    {
      return "null";
    }
    // For example, a 100-character text is cut to its first 64 characters plus "...", 67 in all.
    return text.length() > 64 ? text.substring(0, 64) + "..." : text;
  }

  /**
   * The backing map; changes to it change this object.
   */
  public Map<String, Object> getPrivateMap()
  {
    return mMap;
  }

  /**
   * Stores the value under the key; a null value removes the key.
   */
  @Override
  public JSONObject put(String key, Object value) throws JSONException
  {
    // A null key fails with JSONException, which is unchecked.
    if (key == null)
    {
      throw new JSONException("Null key");
    }
    // For example, put("a", null) on {"a":1} leaves {}.
    if (value == null)
    {
      mMap.remove(key);
    }
    else
    {
      mMap.put(key, value);
    }
    return this;
  }

  @Override
  public void putAll(Map<? extends String, ?> map)
  {
    for (Map.Entry<? extends String, ?> entry : map.entrySet())
    {
      // Each entry goes through put, so null values remove keys. A null key throws partway
      // through, after the earlier entries are stored.
      put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public Set<Entry<String, Object>> entrySet()
  {
    return mMap.entrySet();
  }

  @Override
  public Set<String> keySet()
  {
    return mMap.keySet();
  }

  @Override
  public Collection<Object> values()
  {
    return mMap.values();
  }

  @Override
  public int size()
  {
    return mMap.size();
  }

  @Override
  public boolean isEmpty()
  {
    return mMap.isEmpty();
  }

  @Override
  public boolean containsKey(Object key)
  {
    return mMap.containsKey(key);
  }

  @Override
  public Object get(Object key)
  {
    // Chosen when the argument's static type is Object; a String argument picks get(String)
    // instead. Both return the mapped value.
    return mMap.get(key);
  }

  @Override
  public Object remove(Object key)
  {
    return mMap.remove(key);
  }

  @Override
  public void clear()
  {
    mMap.clear();
  }

  public int length()
  {
    return mMap.size();
  }

  public boolean has(String key)
  {
    return mMap.containsKey(key);
  }

  public Iterator<String> keys()
  {
    return mMap.keySet().iterator();
  }

  public String[] getNames()
  {
    // A snapshot array in iteration order; an empty object gives an empty array.
    return mMap.keySet().toArray(new String[mMap.size()]);
  }

  /**
   * The value under the key, or null when the key is missing.
   */
  public Object get(String key)
  {
    // Same as opt: a missing key and a key holding null both give null, never an exception.
    return opt(key);
  }

  @Nullable
  public Object opt(String key)
  {
    // A null key gives null without touching the map.
    return key == null ? null : mMap.get(key);
  }

  private Object getNonNull(String key) throws JSONException
  {
    // containsKey is checked first so "not found" and "is null" produce different messages.
    if (!mMap.containsKey(key))
    {
      throw new JSONException("JSONObject[" + quote(key) + "] not found.");
    }
    Object value = mMap.get(key);
    if (value == null)
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is null.");
    }
    return value;
  }

  /**
   * The value under the key as text, or null when the key is missing or null.
   */
  public String getString(String key)
  {
    // Unlike the other get getters, this never throws: a missing or null value gives null, and a
    // number gives its text.
    return optString(key, null);
  }

  public String optString(String key)
  {
    // A missing or null value gives "".
    return optString(key, "");
  }

  public String optString(String key, String defaultValue)
  {
    Object value = opt(key);
    if (value == null)
    {
      return defaultValue;
    }
    return toText(value);
  }

  /**
   * The text getString gives: scalars without quote marks, maps and lists as JSON text.
   */
  static String toText(Object value)
  {
    if (value instanceof String)
    {
      return (String) value;
    }
    // For example, Integer 5 gives "5", true gives "true" and a Map gives its JSON text. A result
    // that starts with a quote mark came from a Character, an Enum or an unknown object that
    // writeValue quoted. For those, the unquoted name or toString is returned, so an enum constant
    // RED gives "RED".
    String text = valueToString(value);
    if (text.startsWith("\""))
    {
      return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }
    return text;
  }

  public boolean getBoolean(String key) throws JSONException
  {
    // Accepts a Boolean or "true" and "false" in any case. A missing key, a null value or any
    // other value throws.
    Boolean value = toBoolean(getNonNull(key));
    if (value == null)
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a Boolean.");
    }
    return value;
  }

  public boolean optBoolean(String key)
  {
    // A missing, null or unconvertible value gives false.
    return optBoolean(key, false);
  }

  public boolean optBoolean(String key, boolean defaultValue)
  {
    Boolean value = toBoolean(opt(key));
    return value == null ? defaultValue : value;
  }

  public long getLong(String key) throws JSONException
  {
    // A number given as text is parsed: "42" gives 42, and "4.5" gives 4 after longValue truncates
    // it.
    Number value = toNumber(getNonNull(key));
    if (value == null)
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
    }
    return value.longValue();
  }

  public long optLong(String key)
  {
    return optLong(key, 0L);
  }

  public long optLong(String key, long defaultValue)
  {
    Number value = toNumber(opt(key));
    // For example, the value "abc" gives the default, and "12" gives 12.
    return value == null ? defaultValue : value.longValue();
  }

  public int getInt(String key) throws JSONException
  {
    Number value = toNumber(getNonNull(key));
    if (value == null)
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
    }
    // intValue truncates fractions and wraps larger longs: 2^31 gives -2^31.
    return value.intValue();
  }

  public int optInt(String key)
  {
    return optInt(key, 0);
  }

  public int optInt(String key, int defaultValue)
  {
    Number value = toNumber(opt(key));
    return value == null ? defaultValue : value.intValue();
  }

  public double getDouble(String key) throws JSONException
  {
    Number value = toNumber(getNonNull(key));
    if (value == null)
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
    }
    // "1e3" gives 1000.0 through the Double fallback in toNumber.
    return value.doubleValue();
  }

  public double optDouble(String key, double defaultValue)
  {
    Number value = toNumber(opt(key));
    return value == null ? defaultValue : value.doubleValue();
  }

  public JSONObject getJSONObject(String key) throws JSONException
  {
    Object raw = getNonNull(key);
    // Parameters that crossed ZELink or HTTP arrive as text: a JSON object's text.
    if (raw instanceof String && ((String) raw).trim().startsWith("{"))
    {
      // Only text that, once trimmed, starts with "{" is parsed, and a parse error propagates as
      // JSONException. Any other string falls through and fails as "is not a JSONObject".
      raw = fromString((String) raw);
    }
    JSONObject value = toJSONObject(raw);
    if (value == null)
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }
    // Written back, so text or a Map becomes a stored JSONObject and later reads return this
    // instance.
    mMap.put(key, value);
    return value;
  }

  @Nullable
  public JSONObject optJSONObject(String key)
  {
    // Text is not parsed here, unlike getJSONObject, so a string value gives null.
    JSONObject value = toJSONObject(opt(key));
    if (value != null)
    {
      mMap.put(key, value);
    }
    return value;
  }

  public JSONArray getJSONArray(String key) throws JSONException
  {
    // A missing list is an empty one (e.g. a request's optional "targetServers" or "domainList").
    Object raw = opt(key);
    if (raw == null)
    {
      // The empty array is not stored under the key, so adding to it does not change this object.
      return new JSONArray();
    }
    // Parameters that crossed ZELink or HTTP arrive as text: a JSON array's text, or one value.
    if (raw instanceof String)
    {
      String text = ((String) raw).trim();
      // For example, "[1,2]" is parsed to [1, 2], while "a,b" becomes the one-element array
      // ["a,b"] holding the original untrimmed string.
      raw = text.startsWith("[") ? JSONArray.fromString(text) : new JSONArray().put(raw);
    }
    JSONArray value = JSONArray.toJSONArray(raw);
    if (value == null)
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }
    // Written back, so the key holds this array from now on.
    mMap.put(key, value);
    return value;
  }

  @Nullable
  public JSONArray optJSONArray(String key)
  {
    // A missing key or a non-list value, strings included, gives null, and nothing is stored.
    JSONArray value = JSONArray.toJSONArray(opt(key));
    if (value != null)
    {
      mMap.put(key, value);
    }
    return value;
  }

  /**
   * The value under the key as an array: an array as it is, a single value as an array of one, a
   * missing or null value as an empty array.
   */
  public JSONArray castToJSONArray(String key)
  {
    Object value = opt(key);
    if (value == null)
    {
      return new JSONArray();
    }
    // Text is not parsed: the string "[1]" becomes the one-element array ["[1]"]. The result is
    // never stored back.
    JSONArray array = JSONArray.toJSONArray(value);
    if (array == null)
    {
      array = new JSONArray().put(value);
    }
    return array;
  }

  /**
   * Compact JSON text of this object.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    writeValue(sb, this);
    return sb.toString();
  }

  static Boolean toBoolean(Object value)
  {
    // Only a Boolean or case-insensitive "true" and "false" convert; anything else, numbers
    // included, gives null.
    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }
    if (value instanceof String)
    {
      String text = (String) value;
      if (text.equalsIgnoreCase("true"))
      {
        return Boolean.TRUE;
      }
      if (text.equalsIgnoreCase("false"))
      {
        return Boolean.FALSE;
      }
    }
    return null;
  }

  static Number toNumber(Object value)
  {
    if (value instanceof Number)
    {
      return (Number) value;
    }
    if (value instanceof String)
    {
      String text = ((String) value).trim();
      try
      {
        // Long is tried first so integer text stays exact: "9007199254740993" keeps every digit.
        // Text with a fraction or exponent, or beyond long's range, falls through to Double, which
        // also accepts forms such as "NaN" and "Infinity".
        return Long.valueOf(text);
      }
      catch (NumberFormatException ignored)
      {
      }
      try
      {
        return Double.valueOf(text);
      }
      catch (NumberFormatException ignored)
      {
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  static JSONObject toJSONObject(Object value)
  {
    if (value instanceof JSONObject)
    {
      return (JSONObject) value;
    }
    if (value instanceof Container)
    {
      return new JSONObject((Container) value);
    }
    // The map is copied into a new object, which is why the getters store the result back to keep
    // later edits.
    if (value instanceof Map)
    {
      return new JSONObject((Map<String, ?>) value);
    }
    return null;
  }

  /**
   * JSON text of a value; a plain string is returned quoted.
   */
  static String valueToString(Object value)
  {
    StringBuilder sb = new StringBuilder();
    writeValue(sb, value);
    return sb.toString();
  }

  static void writeValue(StringBuilder sb, Object value)
  {
    // Branch order matters: a JSONObject or any other Map matches the Map branch before Container
    // and Iterable, and a JSONArray goes through the Iterable branch.
    if (value == null)
    {
      sb.append("null");
    }
    else if (value instanceof String || value instanceof Character)
    {
      sb.append(quote(value.toString()));
    }
    else if (value instanceof Number)
    {
      // JSON has no NaN or infinity, so such doubles and floats are written as null. Other numbers
      // use toString, so 1.0E10 is written as 1.0E10.
      if ((value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
          || (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())))
      {
        sb.append("null");
      }
      else
      {
        sb.append(value.toString());
      }
    }
    else if (value instanceof Boolean)
    {
      sb.append(value.toString());
    }
    else if (value instanceof java.util.Date)
    {
      // Dates travel as epoch milliseconds, the form the command line's date fields read.
      sb.append(((java.util.Date) value).getTime());
    }
    else if (value instanceof Enum)
    {
      // Enums are written by name, not by toString, and quoted.
      sb.append(quote(((Enum<?>) value).name()));
    }
    else if (value instanceof Map)
    {
      sb.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
      {
        if (!first)
        {
          sb.append(',');
        }
        first = false;
        // Keys go through String.valueOf, so a null key is written as the quoted text "null".
        sb.append(quote(String.valueOf(entry.getKey()))).append(':');
        writeValue(sb, entry.getValue());
      }
      sb.append('}');
    }
    else if (value instanceof Container)
    {
      writeValue(sb, ((Container) value).getPrivateMap());
    }
    else if (value instanceof Iterable)
    {
      sb.append('[');
      boolean first = true;
      for (Object item : (Iterable<?>) value)
      {
        if (!first)
        {
          sb.append(',');
        }
        first = false;
        writeValue(sb, item);
      }
      sb.append(']');
    }
    else if (value.getClass().isArray())
    {
      sb.append('[');
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++)
      {
        if (i > 0)
        {
          sb.append(',');
        }
        writeValue(sb, Array.get(value, i));
      }
      sb.append(']');
    }
    else
    {
      // Any other object is written as its toString text, quoted.
      sb.append(quote(value.toString()));
    }
  }

  /**
   * The string as a JSON string literal, with quotes and escapes.
   */
  static String quote(String text)
  {
    if (text == null)
    {
      // A null string gives the empty literal "".
      return "\"\"";
    }
    StringBuilder sb = new StringBuilder(text.length() + 2);
    sb.append('"');
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '"':
          sb.append("\\\"");
          break;
        case '\\':
          sb.append("\\\\");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '\b':
          sb.append("\\b");
          break;
        case '\f':
          sb.append("\\f");
          break;
        default:
          // Other control characters, those below 0x20 and from 0x7f to 0x9f, and the separators
          // U+2028 and U+2029 are written as a backslash, a u and four lowercase hex digits; for
          // example, char 0x1b ends in 001b.
          if (c < 0x20 || (c >= 0x7f && c < 0xa0) || c == 0x2028 || c == 0x2029)
          {
            sb.append(String.format("\\u%04x", (int) c));
          }
          else
          {
            sb.append(c);
          }
      }
    }
    sb.append('"');
    return sb.toString();
  }
}
