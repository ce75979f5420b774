/*
 * Stages a minor update on disk: exec empties a tmp directory under EXTENSION_PATH, downloads
 * jalretia.jar into it, reads that jar's manifest to build the zal.jar address, and downloads
 * zal.jar. It then copies the staging directory into a directory named after the update version
 * and deletes staging. The download order is fixed because the zal.jar address depends on the
 * first jar. On any failure exec logs the error, deletes the version directory through remove and
 * rethrows; DownloadUpdate also calls remove when later validation fails.
 */
package com.jalretia.update;

import com.google.inject.Inject;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.DownloadHelper;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.JarAccessorProvider;

import java.io.IOException;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.JarAccessor;
import org.openzal.zal.lib.Version;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Fetches a minor update's jalretia.jar and the matching zal.jar into a "tmp" staging directory
 * under EXTENSION_PATH, then copies both into a directory named after the update version.
 */
public class DoRetrievePackage
{
  private static final String ZAL_JAR = "zal.jar";
  private static final String JALRETIA_JAR = "jalretia.jar";
  /**
   * Root for every version directory and for the tmp staging directory; buildPath and exec both
   * derive their paths from it.
   */
  public static final String EXTENSION_PATH = "/opt/zimbra/conf/jalretia/jars";
  private static final String TMP = "tmp";
  private final FSProvider mFsProvider;
  private final DownloadHelper mDownloadHelper;
  private final JarAccessorProvider mJarAccessorProvider;

  @Inject
  public DoRetrievePackage(
      FSProvider fsProvider,
      DownloadHelper downloadHelper,
      JarAccessorProvider jarAccessorProvider
  )
  {
    mFsProvider = fsProvider;
    mDownloadHelper = downloadHelper;
    mJarAccessorProvider = jarAccessorProvider;
  }

  /**
   * Returns the filled version directory and throws when downloadUpdateInfo carries no minor
   * update. The update's version names the target directory, and its jalretia URL is the download
   * source.
   */
  public Directory exec(
      DownloadUpdateInfo downloadUpdateInfo
  ) throws Exception
  {
    // The log context opened here is closed in the finally block on every exit path, so messages
    // logged during the download go under the DownloadUpdate logger name.
    LogContext logContext = CurrentLogContext.begin();
    logContext.setLoggerName("DownloadUpdate");
    logContext.freeze();
    try {
      if(!downloadUpdateInfo.isMinorUpdateAvailable()) {
        throw new RuntimeException("No updated version available.");
      } else {
        final Version zxVersion = downloadUpdateInfo.getMinorUpdateVersion();

        Directory tmpExtension =
            mFsProvider.getDirectory(new AbsolutePath(EXTENSION_PATH + "/" + TMP));
        // The directory is created first so the call also works when it does not exist yet. It is
        // then emptied so that jars left by an earlier interrupted attempt are not copied into the
        // new version directory.
        tmpExtension.createRecursive().syncAndGet();
        tmpExtension.removeContent().syncAndGet();

        // jalretia.jar must come first, because the zal.jar URL is read from its manifest.
        File jalretiaJar = downloadJalreTia(tmpExtension, downloadUpdateInfo.getMinorJalreTiaUpdateUrl());
        downloadZal(tmpExtension, buildZalUrl(jalretiaJar));

        return writeExtension(tmpExtension, zxVersion);
      }
    } catch (Exception e) {
      ZELog.core.info(Utils.exceptionToString(e));
      // Deletes any partly written version directory before the exception is rethrown, so a failed
      // attempt leaves no partial version behind.
      remove(downloadUpdateInfo.getMinorUpdateVersion());
      throw e;
    } finally {
      CurrentLogContext.end();
    }
  }

  /**
   * Reads the ZAL-Required-Version manifest attribute of the downloaded jalretia.jar and turns
   * that version into the zal.jar address.
   */
  private String buildZalUrl(
      File jalretiaJar
  ) throws IOException
  {
    JarAccessor jarAccessor = mJarAccessorProvider.get(jalretiaJar.getPath().toString());
    Version requiredZalVersion =
        new Version(jarAccessor.getAttributeInManifest("ZAL-Required-Version"));
    return buildZalUrl(requiredZalVersion);
  }

  /**
   * Combines the required ZAL major.minor with the running Zimbra major.minor.micro. For example,
   * ZAL 1.11 on Zimbra 8.8.15 gives an address ending in 1.11/zal-1.11-8.8.15.jar.
   */
  private String buildZalUrl(Version requiredZalVersion)
  {
    // zal-<zal major>.<zal minor>-<zimbra major>.<zimbra minor>.<zimbra micro>.jar
    StringBuilder sb = new StringBuilder();
    sb.append("https://openzal.org/")
      .append(requiredZalVersion.getMajor()).append(".").append(requiredZalVersion.getMinor())
      .append("/zal-")
      .append(requiredZalVersion.getMajor())
      .append(".").append(requiredZalVersion.getMinor())
      .append("-").append(ZimbraVersion.current.getMajor())
      .append(".").append(ZimbraVersion.current.getMinor())
      .append(".").append(ZimbraVersion.current.getMicro())
      .append(".jar");
    return sb.toString();
  }

  /**
   * Creates the version directory, copies the staging directory into it and then deletes staging,
   * so on success only the versioned copy remains.
   */
  private Directory writeExtension(Directory tmpExtension, Version zxVersion) throws VfsError
  {
    Directory extensionDirectory =
        mFsProvider.getDirectory(buildPath(zxVersion)).createRecursive().syncAndGet();
    tmpExtension.copy(extensionDirectory).syncAndGet();
    tmpExtension.removeRecursive().syncAndGet();
    return extensionDirectory;
  }

  private File downloadZal(
      Directory tmpExtension,
      String url
  ) throws Exception
  {
    return download(tmpExtension, url, ZAL_JAR);
  }

  private File downloadJalreTia(
      Directory tmpExtension,
      String url
  ) throws Exception
  {
    return download(tmpExtension, url, JALRETIA_JAR);
  }

  /**
   * Resolves fileName inside the staging directory, hands that target to DownloadHelper and
   * returns the file it reports.
   */
  private File download(Directory tmpExtension, String url, String fileName) throws Exception
  {
    File file = tmpExtension.resolveFile(fileName);
    return mDownloadHelper.downloadFile(url, file);
  }

  private AbsolutePath buildPath(Version zxVersion)
  {
    // For a version whose string form is V, the path is EXTENSION_PATH/V. Both remove and
    // writeExtension use this path, so cleanup targets the same directory the download created.
    return new AbsolutePath(EXTENSION_PATH + '/' + zxVersion.toString());
  }

  /**
   * Deletes the version directory only when it exists, so calling this before anything was written
   * has nothing to remove.
   */
  public void remove(Version zxVersion) throws VfsError
  {
    final Directory directory = mFsProvider.getDirectory(buildPath(zxVersion));
    if(directory.exists().syncAndGet()) {
      directory.removeRecursive();
    }
  }

}
