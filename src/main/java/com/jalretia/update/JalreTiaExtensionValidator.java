/*
 * Checks a version directory produced by DoRetrievePackage. zal.jar is validated against the
 * running Zimbra version, which yields the ZAL version. jalretia.jar then has its digest and
 * signature checked and is validated against that ZAL version. Any exception propagates once the
 * log context is closed, and DownloadUpdate then deletes the version directory.
 */
package com.jalretia.update;

import com.google.inject.Inject;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.utils.SignedJarAccessor;
import com.jalretia.utils.SignedJarAccessorProvider;

import org.openzal.zal.lib.ExtensionVersionValidator;
import org.openzal.zal.lib.Version;
import org.openzal.zal.lib.ZalVersionValidator;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Checks the signed zal.jar and jalretia.jar in a deployed version directory before they are used.
 */
public class JalreTiaExtensionValidator
{
  private static final String ZAL_JAR = "zal.jar";
  private static final String JALRETIA_JAR = "jalretia.jar";
  private final SignedJarAccessorProvider mSignedJarAccessorProvider;
  private final ExtensionVersionValidator mExtensionVersionValidator;
  private final ZalVersionValidator mZalVersionValidator;

  @Inject
  public JalreTiaExtensionValidator(
      SignedJarAccessorProvider signedJarAccessorProvider,
      ExtensionVersionValidator extensionVersionValidator,
      ZalVersionValidator zalVersionValidator
  )
  {
    mSignedJarAccessorProvider = signedJarAccessorProvider;
    mExtensionVersionValidator = extensionVersionValidator;
    mZalVersionValidator = zalVersionValidator;
  }

  /**
   * Expects extensionDir to hold zal.jar and jalretia.jar under exactly those names, as
   * DoRetrievePackage writes them.
   */
  public void validate(Directory extensionDir) throws Exception
  {
    final LogContext logContext = CurrentLogContext.begin();
    logContext.setLoggerName("DownloadUpdate ExtensionValidation");
    logContext.freeze();
    try {
      ZELog.core.info("Validating zal.jar");
      SignedJarAccessor zalJarAccessor = mSignedJarAccessorProvider.get(extensionDir.getPath().addChild(ZAL_JAR));
      // zal.jar is checked first because its version is needed to validate jalretia.jar.
      Version zalVersion = mZalVersionValidator.validate(zalJarAccessor, ZimbraVersion.current);

      ZELog.core.info("Validating jalretia.jar");
      SignedJarAccessor jalreTiaJarAccessor =
          mSignedJarAccessorProvider.get(extensionDir.getPath().addChild(JALRETIA_JAR));
      // Digest and signature are checked first, so the version check runs only after both calls
      // have returned.
      jalreTiaJarAccessor.validateDigest(true);
      jalreTiaJarAccessor.validateSignature();
      mExtensionVersionValidator.validate(jalreTiaJarAccessor, zalVersion);
    } finally {
      CurrentLogContext.end();
    }
  }
}
