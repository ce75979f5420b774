// Stand-in for the host mail server's API (org.openzal.zal): a metadata map, encoded as Utils.encode writes it.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Metadata
{
  @NotNull private final Map<String, Object> mMap;

  public Metadata()
  {
    mMap = new LinkedHashMap<String, Object>();
  }

  public Metadata(@Nullable String encoded)
  {
    if (encoded == null || encoded.isEmpty())
    {
      mMap = new LinkedHashMap<String, Object>();
    }
    else
    {
      mMap = Utils.decode(encoded);
    }
  }

  Metadata(@NotNull Map<String, Object> map)
  {
    mMap = map;
  }

  @NotNull
  public Metadata put(@NotNull String key, @Nullable Object value)
  {
    if (value == null)
    {
      mMap.remove(key);
    }
    else if (value instanceof Metadata)
    {
      mMap.put(key, ((Metadata) value).mMap);
    }
    else if (value instanceof MetadataList)
    {
      mMap.put(key, ((MetadataList) value).asList());
    }
    else if (value instanceof Boolean)
    {
      mMap.put(key, ((Boolean) value) ? 1L : 0L);
    }
    else if (value instanceof Number && !(value instanceof Double || value instanceof Float))
    {
      mMap.put(key, ((Number) value).longValue());
    }
    else
    {
      mMap.put(key, value.toString());
    }
    return this;
  }

  public boolean containsKey(@NotNull String key)
  {
    return mMap.containsKey(key);
  }

  @Nullable
  public String get(@NotNull String key)
  {
    return get(key, null);
  }

  @Nullable
  public String get(@NotNull String key, @Nullable String defaultValue)
  {
    Object value = mMap.get(key);
    if (value == null)
    {
      return defaultValue;
    }
    if (value instanceof Map)
    {
      return Utils.encode((Map<?, ?>) value);
    }
    return value.toString();
  }

  public long getLong(@NotNull String key, long defaultValue)
  {
    Object value = mMap.get(key);
    if (value == null)
    {
      return defaultValue;
    }
    if (value instanceof Number)
    {
      return ((Number) value).longValue();
    }
    return Long.parseLong(value.toString());
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Metadata getMap(@NotNull String key)
  {
    Object value = mMap.get(key);
    if (value instanceof Map)
    {
      return new Metadata((Map<String, Object>) value);
    }
    if (value instanceof String)
    {
      return new Metadata((String) value);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public MetadataList getList(@NotNull String key)
  {
    Object value = mMap.get(key);
    if (value instanceof List)
    {
      return new MetadataList((List<Object>) value);
    }
    return null;
  }

  @NotNull
  public Map<String, Object> asMap()
  {
    return mMap;
  }

  @Override
  public String toString()
  {
    return Utils.encode(mMap);
  }
}
