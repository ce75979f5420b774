// Stand-in for the host mail server's API (org.openzal.zal): build facts of the host API library.
package org.openzal.zal;

public class ZalBuildInfo
{
  /**
   * The commit is a fixed text in this stub, whereas the real ZalBuildInfo names the commit the
   * library was built from.
   */
  public static final String VERSION = ZalVersion.current.toString();
  public static final String COMMIT = "stand-in";
}
