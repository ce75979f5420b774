/*
 * Holds either a Directory or a File. Each constructor sets one field and leaves the other null,
 * and a getter throws a RuntimeException when asked for the kind the node does not hold. getName
 * delegates to whichever one is present.
 */
package com.jalretia.lib.vfs;

public class Node {

  private final Directory mDirectory;
  private final File mFile;

  public Node(Directory directory) {
    mFile = null;
    mDirectory = directory;
  }

  public Node(File file) {
    mFile = file;
    mDirectory = null;
  }

  public boolean isDirectory() {
    return mDirectory != null;
  }

  public boolean isFile() {
    return mFile != null;
  }

  public Directory getDirectory() {
    if (!isDirectory()) {
      throw new RuntimeException("The node is not a Directory.");
    }
    return mDirectory;
  }

  public File getFile() {
    if (!isFile()) {
      throw new RuntimeException("The node is not a File.");
    }
    return mFile;
  }

  public String getName() {
    if (isDirectory()) {
      return getDirectory().getName();
    } else {
      return getFile().getName();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Node node = (Node) o;

    // Two nodes are equal only when both fields match, with null matching null, so a directory
    // node never equals a file node.
    if (mDirectory != null ? !mDirectory.equals(node.mDirectory) : node.mDirectory != null) {
      return false;
    }
    if (mFile != null ? !mFile.equals(node.mFile) : node.mFile != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = mDirectory != null ? mDirectory.hashCode() : 0;
    // Combines both fields with the multiplier 31, consistent with equals.
    result = 31 * result + (mFile != null ? mFile.hashCode() : 0);
    return result;
  }
}
