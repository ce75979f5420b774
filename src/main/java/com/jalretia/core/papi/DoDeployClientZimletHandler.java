/*
 * Deploys the latest client zimlet and reports which version is then recorded. The constructor
 * builds one deployer for "com_jalretia_client" from the injected factories, wired to the
 * extractor and to a downloader for CoreModuleSwitchesImpl.CLIENT_ZIMLET_URL. Every request reuses
 * that deployer. needsModuleEnabled returns false for this handler.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.core.services.CoreModuleSwitchesImpl;
import com.jalretia.core.zimlet.ZimletDeployer;
import com.jalretia.core.zimlet.ZimletDeployerFactory;
import com.jalretia.core.zimlet.ZimletDownloaderFactory;
import com.jalretia.core.zimlet.ZimletExtractor;
import com.jalretia.lib.Error.UnableToDeployClientZimletError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class DoDeployClientZimletHandler extends ZEPAPIHandler
{
  private final ZimletDeployer mClientZimletDeployer;

  @Inject
  public DoDeployClientZimletHandler(
    final ZimletDeployerFactory zimletDeployerFactory,
    final ZimletDownloaderFactory zimletDownloaderFactory,
    final ZimletExtractor zimletExtractor
  )
  {
    mClientZimletDeployer = zimletDeployerFactory.create(
      "com_jalretia_client",
      zimletExtractor,
      zimletDownloaderFactory.create(CoreModuleSwitchesImpl.CLIENT_ZIMLET_URL)
    );
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    // first() is the success flag, and second() carries the text placed in the thrown error.
    final ZxPair<Boolean, String> res = mClientZimletDeployer.deployLatestVersion();

    if (!res.first())
    {
      // The failure is thrown rather than encoded, so it leaves handle as a ZxError.
      throw new UnableToDeployClientZimletError(res.second());
    }

    // The reported version is read back from LDAP after deployment, not taken from the deploy
    // result.
    final String deployedVersion = mClientZimletDeployer.getCurrentVersionFromLdap();

    resp
      .setOk()
      .setResponse(
        new JSONObject()
          .put("message", "Zimlet deployed")
          .put("deployedVersion", deployedVersion)
      );

    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
