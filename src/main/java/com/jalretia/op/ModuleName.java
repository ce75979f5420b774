/*
 * Lists the product modules. Each has an internal name, returned by toString, and a commercial
 * name chosen from two candidates by a vendor check. fromString resolves a name against either
 * form, ignoring case and checking constants in declaration order, and throws a RuntimeException
 * when nothing matches.
 */
package com.jalretia.op;

import com.jalretia.utils.PackageVendor;

public enum ModuleName {
  CORE("ZxCore", "JalreTia Core", "Core"),
  CONFIG("ZxConfig", "JalreTia Config", "Config"),
  UPDATE("ZxUpdate", "JalreTia Update", "Update"),
  BACKUP("ZxBackup", "JalreTia Backup", "Zimbra Backup Plus"),
  MOBILE("ZxMobile", "JalreTia Mobile", "Zimbra Mobile Plus"),
  ADMIN("ZxAdmin", "JalreTia Admin", "Zimbra Admin Plus"),
  CHAT("ZxChat", "JalreTia Chat", ""),
  POWERSTORE("ZxPowerstore", "JalreTia Powerstore", "Zimbra HSM Plus");

  private final String mModuleName;
  private final String mCommercialName;

  ModuleName(String aModuleName, String aJalretiaCommercialName, String aZimbraSuitePlusCommercialName) {
    mModuleName = aModuleName;

    // The check runs in each constant's constructor during enum initialization, so commercial
    // names stay fixed for the life of the JVM.
    if (PackageVendor.sInstance.isZimbraVersion()) {
      mCommercialName = aZimbraSuitePlusCommercialName;
    } else {
      mCommercialName = aJalretiaCommercialName;
    }
  }

  public static ModuleName fromString(String name) {
    // Example: "ZXBACKUP" lowercases to "zxbackup", which equals BACKUP's lowercased toString, so
    // BACKUP is returned.
    String lowerCaseName = name.toLowerCase();

    for (ModuleName moduleName : values()) {
      if (moduleName.toString().toLowerCase().equals(lowerCaseName))
        return moduleName;
      if (moduleName.getCommercialName().toLowerCase().equals(lowerCaseName))
        return moduleName;
    }

    throw new RuntimeException("Invalid module name: " + name);
  }

  @Override
  public String toString() {
    return mModuleName;
  }

  public String getCommercialName() {
    return mCommercialName;
  }
}
