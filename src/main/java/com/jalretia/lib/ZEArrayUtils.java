/*
 * Static helpers that build new arrays with elements removed or inserted, and that search arrays
 * linearly or by binary search. Object-array results are created through reflection with the
 * input's runtime component type, so a String[] input yields a String[] rather than an Object[].
 * Removing by element finds the index with firstIndexOf and then removes by position, so only the
 * first equal element goes. Null or empty inputs are mostly returned unchanged. The byte
 * positional removal throws instead, and the add methods build a one-element array.
 */
package com.jalretia.lib;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZEArrayUtils
{

  /**
   * Returning true marks the element for removal.
   */
  public interface Selector<T>
  {
    public boolean select(T element);
  }

  /**
   * Keeps the elements the selector rejects, in their original order. For {a,b,c} with a selector
   * matching b, the result is {a,c}. A non-empty input always gives a new array, even when nothing
   * matched.
   */
  public static <T> T[] removeFromArray(T[] array, Selector<T> selector)
  {
    if (array == null || array.length == 0)
    {
      return array;
    }
    List<T> retList = new ArrayList<T>();
    for (T element : array)
    {
      if (!selector.select(element))
      {
        retList.add(element);
      }
    }
    // Giving toArray a correctly typed array of the exact size makes it fill and return that
    // array.
    @SuppressWarnings("unchecked")
    T[] ret = (T[]) Array.newInstance(array.getClass().getComponentType(), retList.size());
    return retList.toArray(ret);
  }

  /**
   * An invalid position returns the same instance instead of throwing, so a no-op shows only
   * through identity or length.
   */
  public static <T> T[] removeFromArray(T[] array, int position)
  {
    if (array == null || position < 0 || position >= array.length || array.length == 0)
    {
      return array;
    }

    @SuppressWarnings("unchecked")
    T[] ret = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
    // For length 5 and position 2, indices 0..1 are copied, then 3..4 move to 2..3, giving length
    // 4.
    System.arraycopy(array, 0, ret, 0, position);
    System.arraycopy(array, position + 1, ret, position, array.length - position - 1);
    return ret;
  }

  /**
   * Remove the item at position <position> from the current array.
   *
   * @param array    | A byte array from which removing the item. Cannot be null.
   * @param position | Index of the item to remove. Cannot be out of range.
   * @throws IndexOutOfBoundsException
   * @return A new array with the specified item removed.
   */
  public static byte[] removeFromArray(byte[] array, int position) throws IndexOutOfBoundsException
  {
    // Unlike the generic overload, a null array or an invalid position throws here.
    if (array == null || position < 0 || position >= array.length || array.length == 0)
    {
      throw new IndexOutOfBoundsException();
    }

    byte[] ret = new byte[array.length - 1];
    System.arraycopy(array, 0, ret, 0, position);
    System.arraycopy(array, position + 1, ret, position, array.length - position - 1);
    return ret;
  }

  /**
   * Matches with equals through firstIndexOf and returns the original array when nothing matches.
   */
  public static <T> T[] removeFromArray(T[] array, T element)
  {
    if (array == null || array.length == 0)
    {
      return array;
    }

    int position = firstIndexOf(array, element);
    if (position < 0)
    {
      return array;
    }

    return removeFromArray(array, position);
  }

  /**
   * Add the element at the end of the array.
   *
   * @return A new array ready to store the current element added at the end.
   */
  public static byte[] addToArray(byte[] array, byte element)
  {
    return addToArray(array, element, (array == null ? 0 : array.length));
  }

  public static byte[] addToArray(byte[] array, byte element, int position)
  {
    if (array == null || array.length == 0)
    {
      byte[] ret = new byte[1];
      ret[0] = element;
      return ret;
    }
    else if (position < 0)
    {
      // Out-of-range positions are clamped, so position 9 on a length-3 array appends and -2
      // prepends.
      position = 0;
    }
    else if (position > array.length)
    {
      position = array.length;
    }

    byte[] ret = new byte[array.length + 1];
    System.arraycopy(array, 0, ret, 0, position);
    ret[position] = element;
    // Shifts the tail one slot right: inserting 9 at position 1 into {1,2,3} gives {1,9,2,3}.
    System.arraycopy(array, position, ret, position + 1, array.length - position);
    return ret;
  }

  public static <T> T[] addToArray(T[] array, T element)
  {
    return addToArray(array, element, (array == null ? 0 : array.length));
  }

  public static <T> T[] addToArray(T[] array, T element, int position)
  {
    if (array == null || array.length == 0)
    {
      // The component type comes from the element's own class here, so the element must be
      // non-null.
      @SuppressWarnings("unchecked")
      T[] ret = (T[]) Array.newInstance(element.getClass(), 1);
      ret[0] = element;
      return ret;
    }
    else if (position < 0)
    {
      position = 0;
    }
    else if (position > array.length)
    {
      position = array.length;
    }

    @SuppressWarnings("unchecked")
    T[] ret = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
    System.arraycopy(array, 0, ret, 0, position);
    ret[position] = element;
    System.arraycopy(array, position, ret, position + 1, array.length - position);
    return ret;
  }

  static public <T> boolean sortedArrayContains(T[] array, T element)
  {
    // Arrays.binarySearch needs the array sorted by natural ordering, otherwise the result is
    // undefined.
    return Arrays.binarySearch(array, element) >= 0;
  }

  static public <T> boolean contains(T[] array, T element)
  {
    if (array == null)
    {
      return false;
    }

    for (T arrayElement : array)
    {
      // equals is called on each array element, so elements scanned before a match must be
      // non-null.
      if (arrayElement.equals(element))
      {
        return true;
      }
    }

    return false;
  }

  static public <T> int firstIndexOf(T[] array, T element)
  {
    if (array == null)
    {
      return -1;
    }

    for (int i = 0; i < array.length; ++i)
    {
      if (array[i].equals(element))
      {
        return i;
      }
    }

    return -1;
  }

  static public <T> int lastIndexOf(T[] array, T element)
  {
    if (array == null)
    {
      return -1;
    }

    // Scanning from the end returns the highest matching index when there are duplicates.
    for (int i = array.length - 1; i >= 0; --i)
    {
      if (array[i].equals(element))
      {
        return i;
      }
    }

    return -1;
  }

  static public <T> String getArrayAsString(T[] array)
  {
    return Arrays.toString(array);
  }
}
