/*
 * License with no users: no count is ever licensed or in grace.
 */
package com.jalretia.license.quantity;

public class NoLicensedUsers implements LicensedUsers
{
  @Override
  public boolean areUsersLicensed(int numberOfUsers)
  {
    return false;
  }

  @Override
  public boolean isWorse(LicensedUsers licensedUsers)
  {
    // Worse than every other kind of license, but not worse than another none.
    return !(licensedUsers instanceof NoLicensedUsers);
  }

  @Override
  public boolean isWithinGraceInterval(int numberOfUsers)
  {
    return false;
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof NoLicensedUsers);
  }

  @Override
  public String toString()
  {
    return "none";
  }
}
