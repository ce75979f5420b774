// Stand-in for the host mail server's API (org.openzal.zal): one admin-right access control entry.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ACE
{
  @Nullable private final String mTargetType;
  @Nullable private final String mTargetId;
  @Nullable private final String mTargetName;
  @NotNull private final String mGranteeType;
  @NotNull private final String mGranteeId;
  @Nullable private final String mGranteeName;
  @NotNull private final String mRight;
  @Nullable private final RightModifier mModifier;

  public ACE(@Nullable String targetType, @Nullable String targetId, @Nullable String targetName,
             @NotNull String granteeType, @NotNull String granteeId, @Nullable String granteeName,
             @NotNull String right, @Nullable String modifier)
  {
    mTargetType = targetType;
    mTargetId = targetId;
    mTargetName = targetName;
    mGranteeType = granteeType;
    mGranteeId = granteeId;
    mGranteeName = granteeName;
    mRight = right;
    mModifier = RightModifier.fromString(modifier);
  }

  @Nullable public String targetType() { return mTargetType; }
  @Nullable public String targetId() { return mTargetId; }
  @Nullable public String targetName() { return mTargetName; }
  @NotNull public String granteeType() { return mGranteeType; }
  @NotNull public String granteeId() { return mGranteeId; }
  @Nullable public String granteeName() { return mGranteeName; }
  @NotNull public String right() { return mRight; }
  @Nullable public RightModifier modifier() { return mModifier; }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof ACE))
    {
      return false;
    }
    ACE ace = (ACE) other;
    return String.valueOf(mTargetId).equals(String.valueOf(ace.mTargetId))
      && mGranteeType.equals(ace.mGranteeType) && mGranteeId.equals(ace.mGranteeId)
      && mRight.equals(ace.mRight) && String.valueOf(mModifier).equals(String.valueOf(ace.mModifier));
  }

  @Override
  public int hashCode()
  {
    return (String.valueOf(mTargetId) + mGranteeId + mRight + mModifier).hashCode();
  }

  @Override
  public String toString()
  {
    return mGranteeId + " " + mGranteeType + " " + (mModifier == null ? "" : mModifier.toString()) + mRight;
  }
}
