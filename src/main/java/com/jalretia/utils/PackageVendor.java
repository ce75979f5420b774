/*
 * Decides once, at class load, whether the running package is branded for the Zimbra vendor, and
 * exposes names derived from that flag through the single sInstance. The flag comes from the
 * Specification-Vendor attribute in the manifest of the file that JarUtils.getCurrentJar returns.
 * When that file is a .class location, the flag is false. The accessors only read the flag, so
 * their answers never change after loading.
 */
package com.jalretia.utils;

import java.io.File;
import java.io.IOException;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

public class PackageVendor
{
  public static final PackageVendor sInstance;
  private static boolean sIsZimbraVersion;

  static
  {
    try {
      File jar = JarUtils.getCurrentJar();

      // A name ending in ".class" leaves no JAR to read a manifest from, so the default branding
      // is used.
      if( !jar.getName().endsWith(".class") )
      {
        Manifest manifest = JarUtils.getManifest(new ZipFile(jar));
        // The vendor match ignores case, so "Zimbra" and "ZIMBRA" both count.
        sIsZimbraVersion = manifest.getMainAttributes().getValue("Specification-Vendor")
            .equalsIgnoreCase("zimbra");
      }
      else {
        sIsZimbraVersion = false;
      }
    }
    catch (IOException ex)
    {
      // Turning the I/O failure into an unchecked exception fails class initialization: the first
      // use throws ExceptionInInitializerError, and later uses throw NoClassDefFoundError.
      throw new RuntimeException(ex);
    }
    sInstance = new PackageVendor();
  }

  public boolean isZimbraVersion()
  {
    return sIsZimbraVersion;
  }

  public String getCommercialName()
  {
    if (sIsZimbraVersion)
    {
      return "Zimbra Suite Plus";
    }
    else
    {
      return "JalreTia Suite";
    }
  }

  public String prefixName(String name)
  {
    // Concatenates with no separator, so the caller supplies any space: prefixName(" Mail") gives
    // "JalreTia Suite Mail" for the default vendor.
    return getCommercialName() + name;
  }

  public String getVendor()
  {
    if (sIsZimbraVersion)
    {
      return "zimbra";
    }
    else
    {
      return "jalretia";
    }
  }
}
