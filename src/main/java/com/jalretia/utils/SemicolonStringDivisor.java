/*
 * Splits a list of addresses separated by semicolons, commas or spaces into a set of distinct
 * entries, and joins a set back into text with a semicolon after each entry. Neither direction
 * keeps order or duplicates, because both go through a HashSet.
 */
package com.jalretia.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class SemicolonStringDivisor
{
  /**
   * Any run of ';', ',' or ' ' characters in any mix counts as a single separator, so "a;, b"
   * splits into "a" and "b".
   */
  private static final Pattern COMPILE = Pattern.compile("[;, ]+");

  public Set<String> getParts(final String stringList)
  {
    if (stringList == null || stringList.isEmpty())
    {
      // The empty set returned for null or empty input is immutable, unlike the HashSet returned
      // otherwise.
      return Collections.emptySet();
    }

    int firstNotSemicoloNotCommaIndex = 0;

    int stringListSize = stringList.length();

    // Leading separators are skipped first, because Pattern.split would otherwise return an empty
    // first element; trailing ones need no handling, since split drops trailing empty strings.
    // Example: " ;a,b; a" becomes "a,b; a" and then the set {a, b}.
    for(; firstNotSemicoloNotCommaIndex < stringListSize; ++firstNotSemicoloNotCommaIndex)
    {
      final char currentChar = stringList.charAt(firstNotSemicoloNotCommaIndex);
      if (currentChar != ';' && currentChar != ',' && currentChar != ' ')
      {
        break;
      }
    }

    String cleanedUpStringList = stringList.substring(firstNotSemicoloNotCommaIndex);
    if (cleanedUpStringList.isEmpty())
    {
      return Collections.emptySet();
    }

    return new HashSet<String>(Arrays.asList(COMPILE.split(cleanedUpStringList)));
  }

  public String generateCorrectSemicolonSeparatedEmailList(final String ... parts)
  {
    if (parts.length == 0)
    {
      return "";
    }

    return generateCorrectSemicolonSeparatedEmailList(new HashSet<String>(Arrays.asList(parts)));
  }

  public String generateCorrectSemicolonSeparatedEmailList(final Set<String> parts)
  {
    StringBuilder sb = new StringBuilder(1024);
    for (String part : parts)
    {
      if (!part.isEmpty())
      {
        // Every non-empty part gets a trailing semicolon, so {"a","b"} gives "a;b;" or "b;a;", and
        // an empty set gives "".
        sb.append(part).append(';');
      }
    }

    return sb.toString();
  }
}
