/*
 * Immutable value pairing a module name with its licensed user quantity and whether the module is
 * free.
 */
package com.jalretia.license;

import com.jalretia.license.quantity.LicensedUsers;

public class LicenseModule
{
  public final String moduleName;
  public final LicensedUsers quantity;
  public final boolean isFreeModule;

  public LicenseModule(String moduleName, LicensedUsers licensedUsers, boolean isFreeModule)
  {
    this.moduleName = moduleName;
    this.quantity = licensedUsers;
    this.isFreeModule = isFreeModule;
  }
}
