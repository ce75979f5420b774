/*
 * Stores every value as given and converts only when reading. getValue treats a missing key and a
 * stored null alike. toNumber accepts any Number, or a string that parses as a long. toBoolean
 * accepts a Boolean, or the words true and false in any case. listValues accepts a ContainerList
 * or any Collection. The list getters build a new list on each call, except that getListContainer
 * hands back a stored ContainerListContainer itself.
 */
package com.jalretia.lib;

import com.jalretia.lib.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container over a map. The map handed to the constructor is used as it is, so a synchronized map
 * gives a synchronized container.
 */
public class ContainerImpl
  implements Container, Serializable
{
  /**
   * Shared with getPrivateMap callers, and every read and write goes straight to it.
   */
  protected final Map<String, Object> mContainerMap;

  public ContainerImpl()
  {
    this(new HashMap<String, Object>());
  }

  public ContainerImpl(@NotNull Map<String, Object> map)
  {
    mContainerMap = map;
  }

  @Override
  public void putString(@NotNull String key, @Nullable String value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putLong(@NotNull String key, long value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putBoolean(@NotNull String key, boolean value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putContainer(@NotNull String key, @Nullable Container value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putList(@NotNull String key, @Nullable ContainerList value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putListContainer(@NotNull String key, @NotNull Iterable<? extends Container> value)
  {
    // The containers are copied one by one into a new list, so later changes to the source
    // iterable are not seen; the list is stored as a ContainerListContainer, which
    // getListContainer returns as it is.
    ContainerListContainer list = new ContainerListContainer();
    for (Container container : value)
    {
      list.add(container);
    }
    mContainerMap.put(key, list);
  }

  @Override
  public void putListString(@NotNull String key, @NotNull Collection<String> value)
  {
    mContainerMap.put(key, new ContainerListString(value));
  }

  @Override
  public void putListInt(@NotNull String key, @NotNull Collection<Integer> value)
  {
    ContainerListLong list = new ContainerListLong();
    for (Integer number : value)
    {
      // Null elements stay null instead of failing on unboxing; all other values widen, so 7
      // becomes 7L.
      list.add(number == null ? null : number.longValue());
    }
    mContainerMap.put(key, list);
  }

  @Override
  public boolean has(@NotNull String key)
  {
    return mContainerMap.containsKey(key);
  }

  @Override
  public boolean isEmpty()
  {
    return mContainerMap.isEmpty();
  }

  @Override
  public Object remove(@NotNull String key)
  {
    return mContainerMap.remove(key);
  }

  @Override
  public Set<String> keySet()
  {
    return mContainerMap.keySet();
  }

  @Override
  public Map<String, Object> getPrivateMap()
  {
    return mContainerMap;
  }

  @Override
  public Iterator<Map.Entry<String, Object>> iterator()
  {
    return mContainerMap.entrySet().iterator();
  }

  private Object getValue(String key)
  {
    Object value = mContainerMap.get(key);
    // A key stored with a null value counts as missing: after putString(key, null), has(key) is
    // true, yet getString(key) throws.
    if (value == null)
    {
      throw new NoSuchElementException("No value for key " + key);
    }
    return value;
  }

  /**
   * Any Number passes unchanged, so a Double 2.9 later yields 2 through longValue. A String is
   * trimmed and must parse as a whole long, so " 42 " gives 42 and "4.5" throws
   * IllegalArgumentException.
   */
  private static Number toNumber(String key, Object value)
  {
    if (value instanceof Number)
    {
      return (Number) value;
    }
    if (value instanceof String)
    {
      try
      {
        return Long.valueOf(((String) value).trim());
      }
      catch (NumberFormatException ex)
      {
        throw new IllegalArgumentException("Value of " + key + " is not a number: " + value);
      }
    }
    throw new IllegalArgumentException("Value of " + key + " is not a number: " + value);
  }

  @Override
  public String getString(@NotNull String key)
  {
    // Any stored value is turned into text: a Long 5 gives "5", and a ContainerImpl gives its
    // JSON.
    return getValue(key).toString();
  }

  @Override
  public String optString(@NotNull String key, String defaultValue)
  {
    Object value = mContainerMap.get(key);
    return value == null ? defaultValue : value.toString();
  }

  @Override
  public long getLong(@NotNull String key)
  {
    return toNumber(key, getValue(key)).longValue();
  }

  @Override
  public long optLong(@NotNull String key, long defaultValue)
  {
    Object value = mContainerMap.get(key);
    // The default covers only a missing or null value; a value that is present but not a number
    // still throws.
    return value == null ? defaultValue : toNumber(key, value).longValue();
  }

  @Override
  public int getInt(@NotNull String key)
  {
    return toNumber(key, getValue(key)).intValue();
  }

  @Override
  public int optInt(@NotNull String key, int defaultValue)
  {
    Object value = mContainerMap.get(key);
    return value == null ? defaultValue : toNumber(key, value).intValue();
  }

  @Override
  public boolean getBoolean(@NotNull String key)
  {
    return toBoolean(key, getValue(key));
  }

  @Override
  public boolean optBoolean(@NotNull String key, boolean defaultValue)
  {
    Object value = mContainerMap.get(key);
    return value == null ? defaultValue : toBoolean(key, value);
  }

  /**
   * Only a real Boolean, or the text "true" or "false" in any case, passes; "1", "yes" or a number
   * throw.
   */
  private static boolean toBoolean(String key, Object value)
  {
    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }
    if (value instanceof String)
    {
      if (((String) value).equalsIgnoreCase("true"))
      {
        return true;
      }
      if (((String) value).equalsIgnoreCase("false"))
      {
        return false;
      }
    }
    throw new IllegalArgumentException("Value of " + key + " is not a boolean: " + value);
  }

  @Override
  public Container getContainer(@NotNull String key)
  {
    Object value = getValue(key);
    if (value instanceof Container)
    {
      return (Container) value;
    }
    throw new IllegalArgumentException("Value of " + key + " is not a container");
  }

  /**
   * The values of a list; a list stored without a kind is returned as a list of containers.
   */
  @Override
  public ContainerListContainer getListContainer(@NotNull String key)
  {
    // A stored ContainerListContainer is returned itself, so adding to it changes this container;
    // any other list is copied into a new one.
    Object value = getValue(key);
    if (value instanceof ContainerListContainer)
    {
      return (ContainerListContainer) value;
    }
    ContainerListContainer list = new ContainerListContainer();
    for (Object item : listValues(key, value))
    {
      // Each item is checked, so a single non-container or null element fails the whole call.
      if (!(item instanceof Container))
      {
        throw new IllegalArgumentException("Value of " + key + " is not a list of containers");
      }
      list.add((Container) item);
    }
    return list;
  }

  @Override
  public List<String> getListString(@NotNull String key)
  {
    List<String> list = new ArrayList<String>();
    for (Object item : listValues(key, getValue(key)))
    {
      // Items become text through toString, so a long list 1, 2 gives "1", "2", while null items
      // stay null.
      list.add(item == null ? null : item.toString());
    }
    return list;
  }

  @Override
  public List<String> optListString(@NotNull String key, List<String> defaultValue)
  {
    // A missing or null key yields the default, but a present value that is not a list still
    // throws from getListString.
    return mContainerMap.get(key) == null ? defaultValue : getListString(key);
  }

  @Override
  public List<Long> getListLong(@NotNull String key)
  {
    List<Long> list = new ArrayList<Long>();
    for (Object item : listValues(key, getValue(key)))
    {
      list.add(item == null ? null : toNumber(key, item).longValue());
    }
    return list;
  }

  /**
   * ContainerList is tested first because it is Iterable but not a Collection; an
   * EmptyContainerList passes here and yields no items.
   */
  private static Iterable<?> listValues(String key, Object value)
  {
    if (value instanceof ContainerList)
    {
      return (ContainerList<?>) value;
    }
    if (value instanceof Collection)
    {
      return (Collection<?>) value;
    }
    throw new IllegalArgumentException("Value of " + key + " is not a list");
  }

  @Override
  public String toJsonString()
  {
    // JSONObject does the serialization from this container, and toString returns the same text,
    // so printing a container shows its JSON.
    return new JSONObject(this).toString();
  }

  @Override
  public String toString()
  {
    return toJsonString();
  }
}
