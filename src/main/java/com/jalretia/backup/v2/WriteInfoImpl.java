/*
 * Holds a write result that cannot be changed. The shorter constructors default to not new and no
 * digests, so hasDigest, which only checks the main digest for null, is false for them. For
 * example, new WriteInfoImpl(0L) reads as nothing written, not new and without a digest.
 */
package com.jalretia.backup.v2;

public class WriteInfoImpl implements WriteInfo
{

  private final long mWrittenLength;
  private final boolean mIsNew;
  private final String mDigest;
  private final String mLegacyDigest;

  public WriteInfoImpl(long length)
  {
    this(length, false);
  }

  public WriteInfoImpl(long length, boolean isNew)
  {
    this(length, isNew, null, null);
  }

  public WriteInfoImpl(long length, boolean isNew, String digest, String legacyDigest)
  {
    mWrittenLength = length;
    mIsNew = isNew;
    mDigest = digest;
    mLegacyDigest = legacyDigest;
  }

  @Override
  public long getWrittenLength() {
    return mWrittenLength;
  }

  @Override
  public boolean isNew() {
    return mIsNew;
  }

  @Override
  public String getDigest() {
    return mDigest;
  }

  @Override
  public String getLegacyDigest()
  {
    return mLegacyDigest;
  }

  @Override
  public boolean hasDigest()
  {
    return mDigest != null;
  }
}
