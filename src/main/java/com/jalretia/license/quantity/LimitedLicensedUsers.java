/*
 * Licensed user count with a grace margin of 5 percent of the quantity, clamped to between 1 and
 * 20 extra users. A count passes when it stays within the quantity plus that margin. Counts above
 * the quantity but inside the margin are reported as the grace interval.
 */
package com.jalretia.license.quantity;

public class LimitedLicensedUsers implements LicensedUsers
{
  private final int mQuantity;

  public LimitedLicensedUsers(int quantity)
  {
    mQuantity = quantity;
  }

  public int getQuantity()
  {
    return mQuantity;
  }

  /**
   * For 100 users the margin is 5.0; for 10 it is 0.5, raised to 1; for 1000 it is 50, capped at
   * 20.
   */
  private float getGraceValue()
  {
    float margin = (float)mQuantity * GRACE_PERCENTAGE;
    margin = Math.min(20.f, margin);
    margin = Math.max(1.f, margin);
    return margin;
  }

  @Override
  public boolean areUsersLicensed(int numberOfUsers)
  {
    float margin = getGraceValue();
    return ((float)mQuantity + margin) >= numberOfUsers;
  }

  @Override
  public boolean isWithinGraceInterval(int numberOfUsers)
  {
    float margin = getGraceValue();
    // With quantity 100, 103 users is in grace, 100 is not because it is not above the quantity,
    // and 106 is past the 105 limit.
    return numberOfUsers > mQuantity && ((float)mQuantity + margin) >= numberOfUsers;
  }

  @Override
  public boolean isWorse(LicensedUsers licensedUsers)
  {
    if (licensedUsers instanceof UnlimitedLicensedUsers)
    {
      return true;
    }

    if (licensedUsers instanceof NoLicensedUsers)
    {
      return false;
    }

    LimitedLicensedUsers limitedLicensedUsers = (LimitedLicensedUsers)licensedUsers;

    return mQuantity < limitedLicensedUsers.mQuantity;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof LimitedLicensedUsers))
    {
      return false;
    }

    LimitedLicensedUsers x = (LimitedLicensedUsers)o;
    return mQuantity == x.mQuantity;
  }

  @Override
  public String toString()
  {
    return "" + mQuantity;
  }

  @Override
  public int hashCode()
  {
    return mQuantity;
  }

  private static final float GRACE_PERCENTAGE = 0.05f;
}
