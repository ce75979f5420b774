/*
 * Works through the injected FSProvider's file system, where each operation yields a deferred
 * result that syncAndGet waits on before the next step starts. The steps run in a fixed order:
 * ensure the jars root, ensure the subdirectory for the running version, copy each jar only if it
 * is absent, then overwrite the path file. Each directory and copy step checks first, so a
 * repeated call skips the work already done.
 */
package com.jalretia.update.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.JalretiaVersion;

import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Sets up the versioned jar layout. It copies zal.jar and jalretia.jar from the legacy extension
 * directory into jars/<current version> and records the jars path in the extension-path file.
 */
public class EnableUpdateModuleHandler extends ZEPAPIHandler
{
  private static final String ZAL_JAR = "zal.jar";
  private static final String JALRETIA_JAR = "jalretia.jar";
  private static final String JARS_PATH = "/opt/zimbra/conf/jalretia/jars";
  private static final String EXT_PATH = "/opt/zimbra/lib/ext/jalretia";
  private static final String EXTENSION_PATH_FILE = "/opt/zimbra/lib/ext/jalretia/extension-path";
  private final FSProvider mFsProvider;

  @Inject
  public EnableUpdateModuleHandler(FSProvider fsProvider)
  {
    mFsProvider = fsProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    Directory jarsDirectory = mFsProvider.getDirectory(new AbsolutePath(JARS_PATH));
    File extensionPathFile = mFsProvider.getFile(new AbsolutePath(EXTENSION_PATH_FILE));

    // The cast unwraps the result of syncAndGet as a boolean.
    if(! (boolean) jarsDirectory.exists().syncAndGet())
    {
      jarsDirectory.createRecursive().syncAndGet();
    }

    Directory legacyExtensionDirectory = mFsProvider.getDirectory(new AbsolutePath(EXT_PATH));

    // The subdirectory is named by the running version, so a version string V gives
    // /opt/zimbra/conf/jalretia/jars/V.
    Directory extensionDirectory = jarsDirectory.resolveDirectory(JalretiaVersion.current.toString());
    if(!(boolean) extensionDirectory.exists().syncAndGet())
    {
      extensionDirectory.createRecursive().syncAndGet();
    }

    // A jar already in the version directory is kept, not replaced by the legacy copy.
    if(! (boolean) extensionDirectory.resolveFile(ZAL_JAR).exists().syncAndGet() )
    {
      legacyExtensionDirectory.resolveFile(ZAL_JAR).copy(
        extensionDirectory.resolveFile(ZAL_JAR)
      ).syncAndGet();
    }

    if(! (boolean) extensionDirectory.resolveFile(JALRETIA_JAR).exists().syncAndGet() )
    {
      legacyExtensionDirectory.resolveFile(JALRETIA_JAR).copy(
        extensionDirectory.resolveFile(JALRETIA_JAR)
      ).syncAndGet();
    }

    OutputStream fileOutputStream = null;
    try
    {
      fileOutputStream = extensionPathFile.openOutputStreamWrapper();
      // The root path, not the version subdirectory, is written as UTF-8 with no trailing newline.
      fileOutputStream.write(jarsDirectory.getPath().toString().getBytes("UTF-8"));
    }
    catch(Exception e)
    {
      return encodeException(e);
    }
    finally
    {
      // closeQuietly also covers the case where opening failed and the stream is still null.
      IOUtils.closeQuietly(fileOutputStream);
    }

    return new ZEPAPIResponse().setMessage("ok").setOk();
  }
}
