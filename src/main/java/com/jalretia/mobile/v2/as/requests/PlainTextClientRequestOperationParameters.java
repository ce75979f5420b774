/*
 * Holds parameters that are already decoded, given all at once to the constructor and never
 * changed afterwards. Both strings may be null, and the has methods report whether a usable
 * non-empty value is present. Equality and hashing are value-based over all four fields, so two
 * instances built from the same arguments are equal and interchangeable as map keys.
 */
package com.jalretia.mobile.v2.as.requests;

import org.jetbrains.annotations.Nullable;

public class PlainTextClientRequestOperationParameters implements ClientRequestOperationParameters
{
  private final String mAttachmentName;
  private final String mItemId;
  private final boolean mMustSaveInSent;
  private final boolean mIsMultipart;

  /**
   * Arguments are stored unchanged, and both null and empty strings are accepted.
   */
  public PlainTextClientRequestOperationParameters(
      String attachmentName,
      String itemId,
      boolean mustSaveInSent,
      boolean isMultipart)
  {
    this.mAttachmentName = attachmentName;
    this.mItemId = itemId;
    this.mMustSaveInSent = mustSaveInSent;
    this.mIsMultipart = isMultipart;
  }

  @Override
  public boolean hasAttachmentName()
  {
    // This returns false for both null and "", so getAttachmentName may still return "" when it is
    // false.
    return mAttachmentName != null && !mAttachmentName.isEmpty();
  }

  @Override
  @Nullable
  public String getAttachmentName()
  {
    return mAttachmentName;
  }

  @Override
  public boolean hasItemId()
  {
    return mItemId != null && !mItemId.isEmpty();
  }

  @Override
  public String getItemId()
  {
    return mItemId;
  }

  @Override
  public boolean mustSaveInSent()
  {
    return mMustSaveInSent;
  }

  @Override
  public boolean isMultipart()
  {
    return mIsMultipart;
  }

  @Override
  public String toString()
  {
    return "PlainTextClientRequestOperationParameters{" +
        "mAttachmentName='" + mAttachmentName + '\'' +
        ", mItemId='" + mItemId + '\'' +
        ", mMustSaveInSent=" + mMustSaveInSent +
        ", mIsMultipart=" + mIsMultipart +
        '}';
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PlainTextClientRequestOperationParameters that = (PlainTextClientRequestOperationParameters) o;

    if (mMustSaveInSent != that.mMustSaveInSent) {
      return false;
    }
    if (mIsMultipart != that.mIsMultipart) {
      return false;
    }
    // The comparison is null-safe: two null names are equal, and null never equals "".
    if (mAttachmentName != null ? !mAttachmentName.equals(that.mAttachmentName) : that.mAttachmentName != null) {
      return false;
    }
    return mItemId != null ? mItemId.equals(that.mItemId) : that.mItemId == null;

  }

  @Override
  public int hashCode()
  {
    // Null strings count as 0 and booleans as 1 or 0, combined with the factor 31. With both names
    // null and both flags false the hash is 0.
    int result = mAttachmentName != null ? mAttachmentName.hashCode() : 0;
    result = 31 * result + (mItemId != null ? mItemId.hashCode() : 0);
    result = 31 * result + (mMustSaveInSent ? 1 : 0);
    result = 31 * result + (mIsMultipart ? 1 : 0);
    return result;
  }
}
