/*
 * Contract for checking a user count against a licensed quantity and for ranking one license
 * against another.
 */
package com.jalretia.license.quantity;

public interface LicensedUsers
{
  boolean areUsersLicensed(int numberOfUsers);

  boolean isWorse(LicensedUsers licensedUsers);

  boolean isWithinGraceInterval(int numberOfUsers);
}
