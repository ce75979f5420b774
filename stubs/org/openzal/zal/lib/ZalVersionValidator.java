// Stand-in for the host mail server's API (org.openzal.zal): checks a downloaded host API jar against this host.
package org.openzal.zal.lib;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * The jar's manifest names its own version ("ZAL-Version") and the host version it is built for
 * ("Zimbra-Version", checked when present).
 */
public class ZalVersionValidator
{
  public ZalVersionValidator()
  {
  }

  @NotNull
  public Version validate(@NotNull JarAccessor zalJar, @NotNull ZimbraVersion hostVersion) throws IOException
  {
    zalJar.validateDigest(true);
    String zalVersion = zalJar.getAttributeInManifest("ZAL-Version");
    if (zalVersion == null) {
      throw new IOException("Missing ZAL-Version in the manifest of zal.jar");
    }
    String builtFor = zalJar.getAttributeInManifest("Zimbra-Version");
    if (builtFor != null && !new ZimbraVersion(builtFor).equals(hostVersion)) {
      throw new IOException("zal.jar is built for host version " + builtFor + ", this host is " + hostVersion);
    }
    return new Version(zalVersion);
  }
}
