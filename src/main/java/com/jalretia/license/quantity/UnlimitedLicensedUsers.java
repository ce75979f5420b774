/*
 * Unlimited license: every user count is licensed, no count is in grace, and it is never worse
 * than another license.
 */
package com.jalretia.license.quantity;

public class UnlimitedLicensedUsers implements LicensedUsers
{
  @Override
  public boolean areUsersLicensed(int numberOfUsers)
  {
    return true;
  }

  @Override
  public boolean isWorse(LicensedUsers licensedUsers)
  {
    return false;
  }

  @Override
  public boolean isWithinGraceInterval(int numberOfUsers)
  {
    return false;
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof UnlimitedLicensedUsers);
  }

  @Override
  public String toString()
  {
    return "unlimited";
  }
}
