/*
 * Rebuilds container data into new ContainerImpl and ContainerList objects, recursing into nested
 * maps, containers and lists. cloneContainer walks each map entry and hands it to put, which
 * chooses a typed put by the value's runtime class. Lists go through cloneContainerList, which
 * takes the list type from the first element. Values are converted on the way: Integer and Date
 * become long, and String arrays and Sets become lists.
 */
package com.jalretia.utils;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListBoolean;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.ContainerListLong;
import com.jalretia.lib.ContainerListString;
import com.jalretia.lib.EmptyContainerList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class DeepCopy
{
  public static Container cloneContainer(Container c)
  {
    // Copies from the container's private map, so the result is a new container built entry by
    // entry rather than a reference to the source.
    return cloneContainer(c.getPrivateMap());
  }

  public static Container cloneContainer(Map<String, Object> map)
  {
    Container c = new ContainerImpl();
    for (Map.Entry<String, Object> entry : map.entrySet())
    {
      String key = entry.getKey();
      Object value = entry.getValue();
      put(c, key, value);
    }

    return c;
  }

  public static ContainerList cloneContainerList(final List array)
  {
    // An empty list has no first element to decide its type, so it becomes an EmptyContainerList.
    if (array.isEmpty())
    {
      return new EmptyContainerList();
    }
    // Only the first element decides the list type and every later element is cast to it. A list
    // such as ["a", 1] therefore fails with a ClassCastException on the second element.
    Object first = array.get(0);
    if (first instanceof String)
    {
      ListIterator iter = array.listIterator();
      List<String> container = new ArrayList<String>();
      while (iter.hasNext())
      {
        container.add((String) iter.next());
      }
      return new ContainerListString(container);
    }
    else if (first instanceof Boolean)
    {
      ListIterator iter = array.listIterator();
      List<Boolean> container = new ArrayList<Boolean>();
      while (iter.hasNext())
      {
        container.add((Boolean) iter.next());
      }
      return new ContainerListBoolean(container);
    }
    else if (first instanceof Integer)
    {
      ListIterator iter = array.listIterator();
      List<Long> container = new ArrayList<Long>();
      while (iter.hasNext())
      {
        // Integers are widened to long, so integer and long lists both become ContainerListLong;
        // [1, 2] yields the longs 1 and 2.
        container.add(((Integer) iter.next()).longValue());
      }
      return new ContainerListLong(container);
    }
    else if (first instanceof Long)
    {
      ListIterator iter = array.listIterator();
      List<Long> container = new ArrayList<Long>();
      while (iter.hasNext())
      {
        container.add((Long) iter.next());
      }
      return new ContainerListLong(container);
    }
    else if (first instanceof Container)
    {
      ListIterator iter = array.listIterator();
      List<Container> container = new ArrayList<Container>();
      while (iter.hasNext())
      {
        container.add(cloneContainer((Container) iter.next()));
      }
      return new ContainerListContainer(container);
    }
    else
    {
      // Any other first-element type, such as Double or a nested List, is rejected.
      throw new RuntimeException("unsupported list type");
    }
  }

  private static void put(Container c, String key, Object value)
  {
    if (value instanceof String)
    {
      String copy = (String) value;
      c.putString(key, copy);
    }
    else if (value instanceof Boolean)
    {
      Boolean copy = (Boolean) value;
      c.putBoolean(key, copy);
    }
    else if (value instanceof Integer)
    {
      Integer copy = (Integer) value;
      // putLong widens the int, so Integer 7 is stored as long 7.
      c.putLong(key, copy.intValue());
    }
    else if (value instanceof Long)
    {
      Long copy = (Long) value;
      c.putLong(key, copy);
    }
    else if (value instanceof Map)
    {
      c.putContainer(key, cloneContainer((Map<String, Object>) value));
    }
    else if (value instanceof Container)
    {
      c.putContainer(key, cloneContainer(((Container) value).getPrivateMap()));
    }
    else if (value instanceof List)
    {
      c.putList(key, cloneContainerList((List) value));
    }
    else if (value instanceof String[])
    {
      c.putList(key, cloneContainerList(Arrays.asList((String[]) value)));
    }
    else if (value instanceof Set)
    {
      // A Set is turned into an array and then a list, so element order follows the set's own
      // iteration order.
      c.putList(key, cloneContainerList(Arrays.asList(((Set) value).toArray())));
    }
    else if (value instanceof Date)
    {
      Date copy = (Date) value;
      // Dates are stored as epoch milliseconds taken from getTime.
      c.putLong(key, copy.getTime());
    }
    else if (value != null)
    {
      // A null value falls through every branch, so its key is simply left out of the copy. Any
      // other unhandled type throws, naming the key and the class in the message.
      throw new RuntimeException(
        "Cannot handle " + key + " in metadata attrs: " + value.toString() + " - " + value.getClass().toString());
    }
  }
}
