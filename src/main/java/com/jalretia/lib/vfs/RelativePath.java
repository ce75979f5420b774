/*
 * A path that must not begin with "/". A child is appended after a separator, and the parent is
 * everything before the last "/".
 */
package com.jalretia.lib.vfs;

import org.jetbrains.annotations.NotNull;

public class RelativePath extends BasePath<RelativePath> {

  public RelativePath(@NotNull String path) {
    super(path);
    validate();
  }

  @Override
  public void validate() {
    super.validate();
    if (toString().startsWith("/")) {
      throw new RuntimeException(toString() + " is an absolute path");
    }
  }

  @Override
  public RelativePath addChild(@NotNull String subName) {
    return new RelativePath(toString() + "/" + subName);
  }

  public boolean hasParent() {
    return !mPath.isEmpty();
  }

  public RelativePath getParent() {
    if (!hasParent()) {
      throw new RuntimeException();
    }
    int sepator = mPath.lastIndexOf('/');
    // For example, "a/b/c" gives "a/b", and "a" gives the empty path, which has no parent.
    return new RelativePath(sepator == -1 ? "" : mPath.substring(0, sepator));
  }
}
