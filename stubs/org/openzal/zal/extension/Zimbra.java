// Stand-in for the host mail server's API (org.openzal.zal): hooks into the host's own components.
package org.openzal.zal.extension;

/**
 * The stand-in host's store manager is the one the extension registers its stores in
 * (org.openzal.zal.StoreManager); overriding marks it as driven by the extension.
 */
public class Zimbra
{
  private static volatile boolean sStoreManagerOverridden = false;

  public Zimbra()
  {
  }

  public void overrideZimbraStoreManager()
  {
    sStoreManagerOverridden = true;
  }

  public void restoreZimbraStoreManager()
  {
    sStoreManagerOverridden = false;
  }

  public static boolean isStoreManagerOverridden()
  {
    return sStoreManagerOverridden;
  }
}
