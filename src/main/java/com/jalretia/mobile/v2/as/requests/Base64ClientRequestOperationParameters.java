/*
 * Fills its four fields from tagged binary values passed one at a time to addInfo, so a caller
 * feeds every tag before reading the getters. Fields never supplied stay null or false. Unlike the
 * plain-text variant, it does not override equals or hashCode, so two instances compare by
 * identity.
 */
package com.jalretia.mobile.v2.as.requests;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.Nullable;

public class Base64ClientRequestOperationParameters implements ClientRequestOperationParameters
{
  private String mAttachmentName;
  private String mItemId;
  private boolean mSaveInSent;
  private boolean mMultipart;

  public void addInfo(int tag, byte[] valueBin)
  {
    assignToTag(tag, valueBin);
  }

  private void assignToTag(int tag, byte[] value)
  {
    // unknown tags are ignored
    switch (tag)
    {
      // Tag 0 sets the attachment name, tag 3 sets the item id and tag 7 holds flags. A later
      // value for the same tag overwrites the earlier one.
      case 0:
        mAttachmentName = getStringValue(value);
        break;
      case 3:
        mItemId = getStringValue(value);
        break;
      case 7:
        // Only the first byte is read, and an empty array throws here. Bit 0 sets save-in-sent and
        // bit 1 sets multipart, so a byte of 3 sets both and a byte of 2 sets only multipart.
        mSaveInSent = (value[0] & 1) != 0;
        mMultipart = (value[0] & 2) != 0;
        break;
      default:
        break;
    }
  }

  @Nullable
  private String getStringValue(byte[] valueBin)
  {
    String value = null;
    try {
      // UTF-8 is a charset every Java runtime must support, so in practice this returns the
      // decoded string and never null.
      value = new String(valueBin, "UTF-8");
    }catch (UnsupportedEncodingException ignore) { /*will never happen*/}
    return value;
  }

  @Override
  public boolean hasAttachmentName()
  {
    return mAttachmentName != null && !mAttachmentName.isEmpty();
  }

  @Nullable
  @Override
  public String getAttachmentName()
  {
    return mAttachmentName;
  }

  @Override
  public boolean hasItemId()
  {
    return mItemId != null && !mItemId.isEmpty();
  }

  @Nullable
  @Override
  public String getItemId()
  {
    return mItemId;
  }

  @Override
  public boolean mustSaveInSent()
  {
    return mSaveInSent;
  }

  @Override
  public boolean isMultipart()
  {
    return mMultipart;
  }

  @Override
  public String toString()
  {
    return "Base64ClientRequestOperationParameters{" +
        "mAttachmentName='" + mAttachmentName + '\'' +
        ", mItemId='" + mItemId + '\'' +
        ", mSaveInSent=" + mSaveInSent +
        ", mMultipart=" + mMultipart +
        '}';
  }
}
