// Stand-in for the host mail server's API (org.openzal.zal): a directory entry held as an attribute map (multi-values as String[]).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Entry
{
  public enum EntryType
  {
    ACCOUNT("account"), CALRESOURCE("calresource"), COS("cos"), DATASOURCE("datasource"), DISTRIBUTIONLIST("distributionlist"),
    DOMAIN("domain"), GLOBALCONFIG("globalconfig"), GLOBALGRANT("globalgrant"), IDENTITY("identity"), SERVER("server"),
    UCSERVICE("ucservice"), SIGNATURE("signature"), XMPPCOMPONENT("xmppcomponent"), ZIMLET("zimlet");

    private final String mName;

    EntryType(String name)
    {
      mName = name;
    }

    public String getName()
    {
      return mName;
    }
  }

  private final    EntryType           mEntryType;
  protected        String              mName;
  protected final  Map<String, Object> mAttrs;

  protected Entry(@NotNull EntryType entryType, @NotNull String name, @NotNull Map<String, Object> attrs)
  {
    mEntryType = entryType;
    mName = name;
    mAttrs = new HashMap<String, Object>();
    applyModifications(mAttrs, attrs);
  }

  public EntryType getEntryType()
  {
    return mEntryType;
  }

  public String getName()
  {
    return mName;
  }

  void setName(@NotNull String name)
  {
    mName = name;
  }

  public String getId()
  {
    return getAttr(ProvisioningImp.A_zimbraId);
  }

  /**
   * Values inherited when the entry has none of its own (an account inherits from its COS).
   */
  @NotNull
  protected Map<String, Object> getDefaults()
  {
    return Collections.emptyMap();
  }

  @Nullable
  private Object getRawValue(String name, boolean applyDefaults)
  {
    synchronized (mAttrs)
    {
      Object value = mAttrs.get(name);
      if (value != null || !applyDefaults)
      {
        return value;
      }
    }
    return getDefaults().get(name);
  }

  /**
   * The entry's own value, without inherited defaults.
   */
  @Nullable
  protected String getOwnAttr(String name)
  {
    return firstOf(getRawValue(name, false));
  }

  @Nullable
  public String getAttr(String name)
  {
    return firstOf(getRawValue(name, true));
  }

  @Nullable
  private static String firstOf(@Nullable Object value)
  {
    if (value instanceof String[])
    {
      String[] values = (String[]) value;
      return values.length == 0 ? null : values[0];
    }
    return (String) value;
  }

  public String getAttr(String name, String defaultValue)
  {
    String value = getAttr(name);
    return value == null ? defaultValue : value;
  }

  public Map<String, Object> getAttrs(boolean applyDefaults)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    if (applyDefaults)
    {
      attrs.putAll(getDefaults());
    }
    synchronized (mAttrs)
    {
      for (Map.Entry<String, Object> entry : mAttrs.entrySet())
      {
        Object value = entry.getValue();
        attrs.put(entry.getKey(), value instanceof String[] ? ((String[]) value).clone() : value);
      }
    }
    return attrs;
  }

  @NotNull
  public Collection<String> getMultiAttr(String name)
  {
    Object value = getRawValue(name, true);
    if (value == null)
    {
      return new ArrayList<String>();
    }
    if (value instanceof String[])
    {
      return new ArrayList<String>(Arrays.asList((String[]) value));
    }
    List<String> list = new ArrayList<String>(1);
    list.add((String) value);
    return list;
  }

  @NotNull
  public Set<String> getMultiAttrSet(String name)
  {
    return new LinkedHashSet<String>(getMultiAttr(name));
  }

  public boolean getBooleanAttr(String name, boolean defaultValue)
  {
    String value = getAttr(name);
    if (value == null)
    {
      return defaultValue;
    }
    return "TRUE".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
  }

  public long getLongAttr(String name, long defaultValue)
  {
    String value = getAttr(name);
    if (value == null || value.isEmpty())
    {
      return defaultValue;
    }
    try
    {
      return Long.parseLong(value.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  public int getIntAttr(String name, int defaultValue)
  {
    return (int) getLongAttr(name, defaultValue);
  }

  @Nullable
  public Date getGeneralizedTimeAttr(String name)
  {
    return ProvisioningImp.parseGeneralizedTime(getAttr(name));
  }

  public void modify(Map<String, ?> attrs)
  {
    ProvisioningImp.sModifyAttrs(this, attrs);
  }

  public void addMultiAttrValue(String name, String value)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put("+" + name, value);
    modify(attrs);
  }

  public void removeMultiAttrValue(String name, String value)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put("-" + name, value);
    modify(attrs);
  }

  protected void setMultiAttr(String name, @Nullable Collection<String> values)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(name, values == null ? null : values.toArray(new String[0]));
    modify(attrs);
  }

  protected void setAttr(String name, @Nullable Object value)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(name, value);
    modify(attrs);
  }

  /**
   * Applies a modification map: "+name" adds values, "-name" removes values, a plain name replaces
   * them; a null or empty value removes the attribute.
   */
  void applyModifications(Map<String, ?> modifications)
  {
    synchronized (mAttrs)
    {
      applyModifications(mAttrs, modifications);
    }
  }

  static void applyModifications(@NotNull Map<String, Object> target, @NotNull Map<String, ?> modifications)
  {
    for (Map.Entry<String, ?> entry : modifications.entrySet())
    {
      String key = entry.getKey();
      List<String> values = toStrings(entry.getValue());
      if (key.startsWith("+"))
      {
        String name = key.substring(1);
        Set<String> current = new LinkedHashSet<String>(toStrings(target.get(name)));
        current.addAll(values);
        store(target, name, new ArrayList<String>(current), true);
      }
      else if (key.startsWith("-"))
      {
        String name = key.substring(1);
        List<String> current = toStrings(target.get(name));
        if (values.isEmpty())
        {
          current.clear();
        }
        current.removeAll(values);
        store(target, name, current, true);
      }
      else
      {
        store(target, key, values, entry.getValue() instanceof String[] || entry.getValue() instanceof Collection);
      }
    }
  }

  private static void store(Map<String, Object> target, String name, List<String> values, boolean multi)
  {
    if (values.isEmpty())
    {
      target.remove(name);
    }
    else if (values.size() == 1 && !multi)
    {
      target.put(name, values.get(0));
    }
    else
    {
      target.put(name, values.toArray(new String[0]));
    }
  }

  @NotNull
  static List<String> toStrings(@Nullable Object value)
  {
    List<String> list = new ArrayList<String>();
    if (value == null)
    {
      return list;
    }
    if (value instanceof String[])
    {
      for (String s : (String[]) value)
      {
        if (s != null && !s.isEmpty())
        {
          list.add(s);
        }
      }
    }
    else if (value instanceof Collection)
    {
      for (Object o : (Collection<?>) value)
      {
        list.addAll(toStrings(o));
      }
    }
    else if (value instanceof Object[])
    {
      for (Object o : (Object[]) value)
      {
        list.addAll(toStrings(o));
      }
    }
    else if (value instanceof Boolean)
    {
      list.add((Boolean) value ? "TRUE" : "FALSE");
    }
    else if (value instanceof Date)
    {
      list.add(ProvisioningImp.formatGeneralizedTime((Date) value));
    }
    else
    {
      String s = value.toString();
      if (!s.isEmpty())
      {
        list.add(s);
      }
    }
    return list;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    Entry other = (Entry) o;
    String id = getId();
    return id != null ? id.equals(other.getId()) : mName.equals(other.mName);
  }

  @Override
  public int hashCode()
  {
    String id = getId();
    return id != null ? id.hashCode() : mName.hashCode();
  }

  @Override
  public String toString()
  {
    return mEntryType.getName() + " " + mName;
  }
}
