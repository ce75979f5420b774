// Stand-in for the host mail server's API (org.openzal.zal): the version of the host API library.
package org.openzal.zal;

import org.openzal.zal.lib.Version;

public class ZalVersion
{
  /**
   * System property "zal.version" changes it.
   */
  public static final Version current = new Version(System.getProperty("zal.version", "1.11.0"));
}
