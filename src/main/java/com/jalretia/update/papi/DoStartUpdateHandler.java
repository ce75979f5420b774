/*
 * Switches the running extension to a locally installed version. The "version" parameter, which
 * defaults to "latest", is resolved to a jar directory, and the target version is read from that
 * directory's name. The ZAL extension controller then reloads from that directory unless it
 * already matches the running version. IO failures while choosing a directory and any failure
 * during reload are encoded into the response, while a missing directory raises
 * NoSuchVersionError.
 */
package com.jalretia.update.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.NoSuchVersionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.lib.Version;
import org.openzal.zal.tools.VersionChooser;

public class DoStartUpdateHandler extends ZEPAPIHandler
{
  private final ZalExtensionController mZalExtensionController;
  private final VersionChooser mVersionChooser;
  private final PackageVendor mPackageVendor;

  private static final String EXTENSION_PATH_FILE = "/opt/zimbra/lib/ext/jalretia/extension-path";

  @Inject
  public DoStartUpdateHandler(
    ZalExtensionController zalExtensionController,
    VersionChooser         versionChooser,
    PackageVendor          packageVendor
  )
  {
    mZalExtensionController = zalExtensionController;
    mVersionChooser         = versionChooser;
    mPackageVendor          = packageVendor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String versionString = context.getParameter("version", "latest");

    File extension;
    try
    {
      if(versionString.equals("latest"))
      {
        // For "latest" the chooser reads the path file to pick the best directory; any other value
        // names a directory under the jars root directly.
        extension = mVersionChooser.getBestVersionDirectory(new File(EXTENSION_PATH_FILE));
      }
      else
      {
        // The request value goes through Version, so the directory name uses Version's own string
        // form, not the raw text.
        extension = new File("/opt/zimbra/conf/jalretia/jars/" + new Version(versionString).toString());
      }
    }
    catch (IOException e)
    {
      return encodeException(e);
    }

    if(!extension.exists())
    {
      throw new NoSuchVersionError(versionString);
    }

    // The directory name must therefore parse as a Version; for "latest" it is whatever directory
    // the chooser returned.
    Version targetVersion = getVersion(extension);

    ZEPAPIResponse response = new ZEPAPIResponse();
    if(JalretiaVersion.current.equals(targetVersion))
    {
      return response.setOk().setResponse(new JSONObject().put(
        "message",
        mPackageVendor.getCommercialName() +
        " is already updated to latest locally available version (" +
        JalretiaVersion.current.toString() +
        ")"
      ));
    }
    else
    {
      try
      {
        // The handler's own class loader is passed only as a weak reference.
        mZalExtensionController.reload(extension, new WeakReference<>(this.getClass().getClassLoader()));
      }
      catch(Exception e)
      {
        return encodeException(e);
      }

      return response.setOk().setResponse(new JSONObject().put(
        "message",
        mPackageVendor.getCommercialName() + " running: " + targetVersion.toString()
      ));
    }
  }

  private Version getVersion(File extension)
  {
    return new Version(extension.getName());
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
