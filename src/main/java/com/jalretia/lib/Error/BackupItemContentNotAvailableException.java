/*
 * Coherency-check failure for a backup item whose content cannot be found. The constructors choose
 * CONTENT_NOT_FOUND or, when a file path is known, CONTENT_NOT_FOUND_WITH_FILE_INFO, and both
 * record the digest, date and age. Equality and hashing add the digest to the superclass's own
 * comparison, while the item id is kept only for getId.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.vfs.AbsolutePath;

public class BackupItemContentNotAvailableException extends CoherencyCheckException {
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    BackupItemContentNotAvailableException that = (BackupItemContentNotAvailableException) o;

    // A null digest matches only another null digest.
    if (mDigest != null ? !mDigest.equals(that.mDigest) : that.mDigest != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // A null digest contributes 0, which keeps the hash in step with equals; for example, a
    // superclass hash of 7 with a null digest gives 217.
    result = 31 * result + (mDigest != null ? mDigest.hashCode() : 0);
    return result;
  }

  public String getId() {
    return mId;
  }

  private final String mId;

  public BackupItemContentNotAvailableException(String id, String digest, String date, long age) {
    super(ErrorCode.CONTENT_NOT_FOUND);
    mId = id;
    this.setDetail("digest", digest);
    this.setDetail("date", date);
    this.setDetail("age", age);
    mDigest = digest;
  }

  public BackupItemContentNotAvailableException(String id, AbsolutePath filePath, String digest, String date, long age) {
    super(ErrorCode.CONTENT_NOT_FOUND_WITH_FILE_INFO);
    mId = id;
    this.setDetail("digest", digest);
    this.setDetail("file", filePath.toString());
    this.setDetail("date", date);
    this.setDetail("age", age);
    mDigest = digest;
  }

  public String getDigest() {
    return mDigest;
  }

  private final String mDigest;
}
