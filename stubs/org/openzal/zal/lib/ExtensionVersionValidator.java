// Stand-in for the host mail server's API (org.openzal.zal): checks that an extension jar fits the host API version.
package org.openzal.zal.lib;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * The extension's manifest names the host API version it needs ("ZAL-Required-Version"): same major,
 * not newer than the one given.
 */
public class ExtensionVersionValidator
{
  public ExtensionVersionValidator()
  {
  }

  public void validate(@NotNull JarAccessor extensionJar, @NotNull Version zalVersion) throws IOException
  {
    String required = extensionJar.getAttributeInManifest("ZAL-Required-Version");
    if (required == null) {
      throw new IOException("Missing ZAL-Required-Version in the manifest of the extension");
    }
    Version requiredVersion = new Version(required);
    if (requiredVersion.getMajor() != zalVersion.getMajor() || zalVersion.lessThan(requiredVersion)) {
      throw new IOException("The extension needs ZAL " + requiredVersion + ", available is " + zalVersion);
    }
  }
}
