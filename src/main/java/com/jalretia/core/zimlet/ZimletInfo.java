/*
 * Finds a zimlet's installed version in two places: the zimbraZimletVersion attribute of the
 * matching LDAP zimlet, and the version in its deployed XML descriptor on disk. Both lookups
 * return "0.0" when the zimlet is not found, and ZimletDeployer treats that value as not deployed.
 */
package com.jalretia.core.zimlet;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.ZxVFS;

import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.Zimlet;

public class ZimletInfo
{
  private static final String sZimletXmlPath = "opt/zimbra/zimlets-deployed";

  private final ZxVFS mVfs;
  private final Provisioning mProvisioning;
  private final ZimletXmlReader mZimletXmlReader;

  @Inject
  public ZimletInfo(ZxVFS vfs, Provisioning provisioning, ZimletXmlReader zimletXmlReader) {
    mVfs = vfs;
    mProvisioning = provisioning;
    mZimletXmlReader = zimletXmlReader;
  }

  public String getCurrentVersionFromLdap(String name)
  {
    try {
      List<Zimlet> allzimlets = mProvisioning.listAllZimlets();
      for (Zimlet zimlet : allzimlets) {
        // Names are compared ignoring case, and the first match in the list wins.
        if (zimlet.getName().equalsIgnoreCase(name)) {
          return zimlet.getAttr("zimbraZimletVersion");
        }
      }
    } catch (Throwable ex) {
      // Provisioning errors are rethrown unchecked. The disk lookup, by contrast, logs its errors
      // and hides them.
      throw new RuntimeException(ex);
    }
    return "0.0";
  }

  public String getCurrentVersionFromDisk(String zimletName)
  {
    // For example, the name foo resolves to opt/zimbra/zimlets-deployed/foo/foo.xml under the VFS
    // root.
    File xmlFile = mVfs
      .getRoot()
      .resolveFile(new RelativePath(sZimletXmlPath + "/" + zimletName + "/" + zimletName + ".xml"));

    try {
      if (!xmlFile.exists().syncAndGet()) {
        return "0.0";
      }

      byte[] content = (byte[])xmlFile.readAll().awaitUninterruptibly().get();
      return mZimletXmlReader.readVersion(content);
    } catch (Exception e) {
      // Read or parse failures are logged at debug level and reported as version "0.0".
      ZELog.core.debug("Unable to read " + zimletName + " xml: " + Utils.exceptionToString(e));
    }
    return "0.0";
  }
}
