// Stand-in for the host mail server's API (org.openzal.zal): a dotted version number (major.minor.micro...).
package org.openzal.zal.lib;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Version implements Comparable<Version>
{
  private final int[] mParts;

  /**
   * Parses "8.8.15": every dotted part must start with a number, anything after the number
   * (as in "15_GA") is ignored.
   */
  public Version(String version) throws NumberFormatException
  {
    this(parse(version));
  }

  public Version(int... parts)
  {
    mParts = Arrays.copyOf(parts, parts.length);
  }

  private static int[] parse(String version)
  {
    if (version == null) {
      throw new NumberFormatException("null version");
    }
    String[] split = version.trim().split("\\.");
    List<Integer> parts = new ArrayList<Integer>(split.length);
    for (String part : split)
    {
      int end = 0;
      while (end < part.length() && Character.isDigit(part.charAt(end))) {
        end++;
      }
      if (end == 0) {
        throw new NumberFormatException("Invalid version: " + version);
      }
      parts.add(Integer.parseInt(part.substring(0, end)));
      if (end < part.length()) {
        break;
      }
    }
    int[] result = new int[parts.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = parts.get(i);
    }
    return result;
  }

  private int part(int index)
  {
    return index < mParts.length ? mParts[index] : 0;
  }

  public int getMajor()
  {
    return part(0);
  }

  public int getMinor()
  {
    return part(1);
  }

  public int getMicro()
  {
    return part(2);
  }

  /**
   * Compares only the parts given: isAtLeast(8) is true for 8.0.0 and 8.8.15.
   */
  public boolean isAtLeast(int... parts)
  {
    return compareParts(parts) >= 0;
  }

  public boolean isAtLeast(@NotNull Version version)
  {
    return compareTo(version) >= 0;
  }

  public boolean isAtMost(int... parts)
  {
    return compareParts(parts) <= 0;
  }

  public boolean isAtMost(@NotNull Version version)
  {
    return compareTo(version) <= 0;
  }

  public boolean lessThan(int... parts)
  {
    return compareParts(parts) < 0;
  }

  public boolean lessThan(@NotNull Version version)
  {
    return compareTo(version) < 0;
  }

  public boolean is(int... parts)
  {
    return compareParts(parts) == 0;
  }

  private int compareParts(int[] parts)
  {
    for (int i = 0; i < parts.length; i++)
    {
      int cmp = Integer.compare(part(i), parts[i]);
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }

  @Override
  public int compareTo(@NotNull Version other)
  {
    int length = Math.max(mParts.length, other.mParts.length);
    for (int i = 0; i < length; i++)
    {
      int cmp = Integer.compare(part(i), other.part(i));
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof Version && compareTo((Version) other) == 0;
  }

  @Override
  public int hashCode()
  {
    int length = mParts.length;
    while (length > 0 && mParts[length - 1] == 0) {
      length--;
    }
    return Arrays.hashCode(Arrays.copyOf(mParts, length));
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mParts.length; i++)
    {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(mParts[i]);
    }
    return sb.toString();
  }
}
