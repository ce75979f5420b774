/*
 * An absolute path value: the base class first normalizes the string, then validate rejects
 * illegal characters in any token and any result that does not start with '/'. Children, parents
 * and relative forms are worked out with string and token operations. Each result is a new object
 * built through the validating constructor, so it is checked in the same way.
 */
package com.jalretia.lib.vfs;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AbsolutePath extends BasePath<AbsolutePath>
{
  @Override
  public void validate() {
    // The token check runs first, so an illegal character is reported before the leading-slash
    // check.
    super.validate();

    if (!toString().startsWith("/")) {
      throw new RuntimeException("Path is not absolute.");
    }
  }

  public AbsolutePath(@NotNull String path)
  {
    super(path);
    // Runs after the base constructor has normalized the string, so "//a/b/" is checked as "/a/b",
    // while a string such as "a/b" throws here.
    validate();
  }

  @Override
  public AbsolutePath addChild(@NotNull String subName)
  {
    // Normalization collapses the doubled slash, so adding "x" to the root "/" builds "//x" and
    // stores "/x".
    return new AbsolutePath(toString() + "/" + subName);
  }

  public RelativePath getSubdirectoryRelativePath(@NotNull AbsolutePath directoryPath)
  {
    List<String> basePathTokens = getPathTokens();
    // The root has the single token "/", so every absolute path lies under it, and only the
    // leading slash is dropped.
    if (basePathTokens.size() == 1 && basePathTokens.get(0).equals("/")) {
      return directoryPath.toRelative();
    }

    List<String> directoryPathTokens = directoryPath.getPathTokens();
    // An equal token count means the same path or a sibling, so the returned relative path always
    // has at least one segment.
    if (basePathTokens.size() >= directoryPathTokens.size()) {
      throw new RuntimeException(directoryPath.toString() + " is not a subdirectory for " + toString());
    }

    for (int i = 0; i < basePathTokens.size(); i++) {
      if (!basePathTokens.get(i).equals(directoryPathTokens.get(i))) {
        throw new RuntimeException(directoryPath.toString() + " is not a subdirectory for " + toString());
      }
    }

    StringBuilder sb = new StringBuilder();
    // Example: base "/a" has tokens [a] and directory "/a/b/c" has [a, b, c], so "b/c/" is built
    // and passed to RelativePath.
    for (int i = basePathTokens.size(); i < directoryPathTokens.size(); i++) {
      sb.append(directoryPathTokens.get(i)).append("/");
    }

    return new RelativePath(sb.toString());
  }

  public boolean hasParent()
  {
    // After normalization, only the root "/" has length 1, because an empty string fails
    // validation.
    return mPath.length() > 1;
  }

  public AbsolutePath getParent()
  {
    if(!hasParent())
      throw new RuntimeException();
    // Example: "/a/b" gives "/a", while "/a" gives "", which is mapped back to the root "/".
    String parent = mPath.substring(0, mPath.lastIndexOf('/'));
    return new AbsolutePath(parent.isEmpty()? "/":parent);
  }

  public RelativePath relativeTo(AbsolutePath path)
  {
    // This prefix test compares characters, not path tokens.
    if(!mPath.startsWith(path.toString()))
      throw new RuntimeException("Path '"+mPath+"' is not relative to '"+path+"'");

    if(mPath.length()>path.toString().length())
      return new RelativePath(mPath.substring(
        path.toString().equals("/")? path.toString().length():path.toString().length()+1,
        mPath.length()
      ));
    else
      return new RelativePath("");
  }
}
