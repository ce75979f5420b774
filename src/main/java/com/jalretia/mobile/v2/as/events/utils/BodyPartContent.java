/*
 * Immutable holder filled once by the constructor; hasData and hasPreview tell callers whether the
 * optional stream and preview were supplied.
 */
package com.jalretia.mobile.v2.as.events.utils;

import com.jalretia.mobile.v2.as.ItemType;

import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 * A BodyPart of an item (EAS 14.1): its status, the kind of item, the size of the whole part and,
 * when asked, the part (possibly truncated) and a preview.
 */
public class BodyPartContent
{
  public enum Status
  {
    Success,
    PartTooLarge
  }

  private final Status      mStatus;
  private final ItemType    mType;
  /**
   * Size of the whole part, kept apart from the data so it stays meaningful when the data is
   * truncated or absent.
   */
  private final long        mSize;
  private final boolean     mTruncated;
  /**
   * Null when no data was supplied, which hasData reports; this class never reads or closes the
   * stream and hands it out as given.
   */
  private final InputStream mData;
  private final String      mPreview;

  public BodyPartContent(
    Status status,
    ItemType type,
    long size,
    boolean truncated,
    @Nullable InputStream data,
    @Nullable String preview
  )
  {
    mStatus = status;
    mType = type;
    mSize = size;
    mTruncated = truncated;
    mData = data;
    mPreview = preview;
  }

  public Status getStatus()
  {
    return mStatus;
  }

  public ItemType getType()
  {
    return mType;
  }

  public long getSize()
  {
    return mSize;
  }

  public boolean isTruncated()
  {
    return mTruncated;
  }

  public boolean hasData()
  {
    return mData != null;
  }

  public InputStream getData()
  {
    return mData;
  }

  public boolean hasPreview()
  {
    return mPreview != null;
  }

  public String getPreview()
  {
    return mPreview;
  }
}
