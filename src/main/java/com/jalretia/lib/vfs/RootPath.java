/*
 * An absolute path used as a root: a leading "/" is added to the prefix when missing, so "data"
 * becomes "/data", and it never reports a parent.
 */
package com.jalretia.lib.vfs;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RootPath extends AbsolutePath {

  public RootPath() {
    super("/");
  }

  public RootPath(String prefix) {
    super((prefix.startsWith("/") ? "" : "/") + prefix);
  }

  @Override
  public AbsolutePath addChild(@NotNull String subName) {
    // The bare root already ends in "/", so "x" gives "/x" rather than "//x", while "/data" gives
    // "/data/x".
    if (mPath.equals("/")) {
      return new AbsolutePath(toString() + subName);
    } else {
      return new AbsolutePath(toString() + "/" + subName);
    }
  }

  @Override
  public List<String> getPathTokens() {
    // The whole root path is a single token.
    return new ArrayList<String>() {{
      add(mPath);
    }};
  }

  @Override
  public boolean hasParent() {
    return false;
  }

}
