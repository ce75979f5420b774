/*
 * Shared core for path values: the constructor stores one normalized string, trimmed, with
 * repeated slashes collapsed and trailing slashes removed except for a lone root. Tokens, name,
 * iteration, equality and hashing are all derived from that string. Subclasses run validate after
 * construction and supply addChild, which returns their own type T.
 */
package com.jalretia.lib.vfs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class BasePath<T> implements Iterable<String>
{
  protected final String mPath;

  public BasePath(@NotNull String path)
  {
    // Normalization happens only here, and mPath is final, so later methods can rely on its form.
    mPath = normalize(path);
  }

  public RelativePath toRelative() {
    // Assumes a leading slash: "/a/b" gives "a/b", and the root "/" gives "".
    return new RelativePath(mPath.substring(1, mPath.length()));
  }

  private String normalize(String path)
  {
    path = path.trim();
    // The loop is needed because replaceAll works on matches that do not overlap: "///" becomes
    // "//" after one pass and "/" after the second.
    while (path.contains("//")) {
      path = path.replaceAll("//", "/");
    }

    while(true) {
      // if there is only one element, keep it even if it ends with '/' (is a root)
      if(path.length()<=1) {
        return path;
      }
      else if (path.endsWith("/")) {
        // Example: "/a//" collapses to "/a/" and then loses the trailing slash, leaving "/a".
        path = path.substring(0, path.length() - 1);
      }
      else {
        return path;
      }
    }
  }

  public void validate() {
    for (String token : this) {
      // Only tokens are tested, so separators are never checked, and the root's single token is
      // "/".
      if (StringUtils.containsAny(token, ZxVFS.ILLEGAL_CHARACTERS)) {
        throw new RuntimeException(toString() + " is not a valid path.");
      }
    }
  }
  public abstract T addChild(@NotNull String subName);

  @Override
  public String toString()
  {
    return mPath;
  }

  public String toStringWithTrailingSlash()
  {
    // For the root this gives "//".
    return mPath+'/';
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Classes related by subclassing in either direction are accepted, and then only the
    // normalized strings are compared, which matches hashCode.
    if (o == null || !(getClass() == o.getClass() || getClass().isAssignableFrom(o.getClass()) || o.getClass().isAssignableFrom(getClass())))
    {
      return false;
    }

    BasePath path = (BasePath) o;

    if (!mPath.equals(path.mPath))
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    return mPath.hashCode();
  }

  @Override
  public Iterator<String> iterator()
  {
    return getPathTokens().iterator();
  }

  public String getName()
  {
    int rIndex = mPath.lastIndexOf('/');

    if (rIndex >= 0)
    {
      // Example: "/a/b" gives "b", and the root "/" gives "".
      return mPath.substring(rIndex + 1, mPath.length());
    }

    return mPath;
  }

  public List<String> getPathTokens()
  {
    if (mPath.equals("/"))
    {
      // The root is a special case because "/".split("/") returns an empty array.
      return new ArrayList<String>()
      {
        {
          add("/");
        }
      };
    }
    else
    {
      // Example: "/a/b" splits into ["", "a", "b"] and the empty first token is removed below,
      // while the relative "a/b" gives [a, b] directly.
      ArrayList<String> tokens = new ArrayList<>(Arrays.asList(mPath.split("/")));

      if (mPath.startsWith("/"))
      {
        // First token will be empty
        tokens.remove(0);
      }

      return tokens;
    }
  }
}
