/*
 * Deploys a named zimlet in stages: it puts the zip under tmp/zxtmp in the VFS root, checks its
 * signature, parses it as a ZimletFile and deploys it through Provisioning. The zip comes from the
 * downloader when that can download, with the extractor as a fallback if any step fails. Otherwise
 * it comes from the extractor alone. Each stage catches its own exception, logs the message at
 * info and returns a false pair holding that message, so the result is true only when every stage
 * passed.
 */
package com.jalretia.core.zimlet;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.utils.SignedJarAccessor;
import com.jalretia.utils.SignedJarAccessorProvider;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimletFile;
import org.openzal.zal.lib.Version;
import org.tukaani.xz.UnsupportedOptionsException;

public class ZimletDeployer
{
  /**
   * The version ZimletInfo reports for a zimlet it cannot find; isAlreadyDeployedOnLdap compares
   * against it.
   */
  private static final Version sZeroVersion = new Version("0.0");

  private final Provisioning mProvisioning;
  private final ZxVFS mVfs;
  private final ZimletInfo mZimletInfo;
  private final SignedJarAccessorProvider mSignedJarAccessorProvider;
  private final String mZimletName;
  private final ZimletDownloader mZimletDownloader;
  private final ZimletExtractor mZimletExtractor;

  @Inject
  public ZimletDeployer(
    Provisioning provisioning,
    ZxVFS vfs,
    ZimletInfo zimletInfo,
    SignedJarAccessorProvider signedJarAccessorProvider,
    @Assisted String zimletName,
    @Assisted ZimletExtractor zimletExtractor,
    @Assisted ZimletDownloader zimletDownloader
  )
  {
    mProvisioning = provisioning;
    mVfs = vfs;
    mZimletInfo = zimletInfo;
    mSignedJarAccessorProvider = signedJarAccessorProvider;
    mZimletName = zimletName;
    mZimletDownloader = zimletDownloader;
    mZimletExtractor = zimletExtractor;
  }

  public String getCurrentVersionFromLdap()
  {
    return mZimletInfo.getCurrentVersionFromLdap(mZimletName);
  }

  public String getCurrentVersionFromDisk()
  {
    return mZimletInfo.getCurrentVersionFromDisk(mZimletName);
  }

  public ZxPair<Boolean, String> deployLatestVersion()
  {
    // The path depends only on the name: for example, "foo" gives tmp/zxtmp/foo.zip. Every deploy
    // of the same zimlet writes to this one file.
    File zimletFile = mVfs.getRoot().resolveFile(new RelativePath("tmp/zxtmp/" + mZimletName + ".zip"));

    try {
      // The parent directory must exist before the downloader or extractor writes the zip into it.
      zimletFile.getParent().createRecursive();
    } catch (Exception e) {
      String err = e.getMessage();
      ZELog.core.info(err);
      return new ZxPair<>(false, err);
    }

    try {
      // If the download or its signature check fails, the code falls back to the copy in the jar
      // when the extractor allows it. The fallback writes over the same file. Without an
      // extractor, the original exception is rethrown to the outer catch.
      if (mZimletDownloader.canDownload()) {
        try {
          mZimletDownloader.downloadTo(zimletFile);
          validate(zimletFile);
        } catch (Exception e) {
          if (mZimletExtractor.canExtractZimlet()) {
            mZimletExtractor.readZimletFromCurrentJar(zimletFile, mZimletName);
            validate(zimletFile);
          }
          else {
            throw e;
          }
        }
      } else if (mZimletExtractor.canExtractZimlet()) {
        mZimletExtractor.readZimletFromCurrentJar(zimletFile, mZimletName);
        validate(zimletFile);
      } else {
        // Neither source is available, and the outer catch turns this into a false result. The
        // message returned in the pair is null when the exception carries none, as with the stub
        // classes.
        throw new UnsupportedOptionsException();
      }
    } catch (Exception e) {
      String err = e.getMessage();
      ZELog.core.info(err);
      return new ZxPair<>(false, err);
    }

    ZimletFile zimlet;
    try {
      // Parses the zip only after it has passed validation.
      zimlet = new ZimletFile(zimletFile.getPath().toString());
    } catch (Exception e) {
      String err = e.getMessage();
      ZELog.core.info(err);
      return new ZxPair<>(false, err);
    }
    try {
      Utils.deployZimlet(mProvisioning, zimlet);
    } catch (Exception e) {
      String err = e.getMessage();
      ZELog.core.info(err);
      return new ZxPair<>(false, err);
    }
    return new ZxPair<>(true, "Deploy successful.");
  }

  /**
   * Any exception from the signature check propagates to deployLatestVersion, which then tries the
   * fallback or returns false.
   */
  private void validate(File zimletFile) throws Exception
  {
    SignedJarAccessor jarAccessor = mSignedJarAccessorProvider.get(zimletFile.getPath());
    jarAccessor.validate(true);
  }

  /**
   * True when LDAP reports any version other than "0.0". A zimlet missing from LDAP gets "0.0"
   * from ZimletInfo, so this returns false.
   */
  public boolean isAlreadyDeployedOnLdap()
  {
    return !sZeroVersion.equals(new Version(getCurrentVersionFromLdap()));
  }
}
