/*
 * Runs the injected DownloadUpdate and turns the DownloadUpdateInfo it returns into a JSON
 * response: an error message when the download failed, otherwise one entry per kind of update
 * found, or a plain "already updated" message.
 */
package com.jalretia.update.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.update.DownloadUpdate;
import com.jalretia.update.DownloadUpdateInfo;

public class DoDownloadUpdateHandler extends ZEPAPIHandler
{
  private final DownloadUpdate mDownloadUpdate;

  @Inject
  public DoDownloadUpdateHandler(DownloadUpdate downloadUpdate)
  {
    mDownloadUpdate = downloadUpdate;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    DownloadUpdateInfo downloadUpdateInfo = mDownloadUpdate.exec();

    if(downloadUpdateInfo.hasException()){
      // This branch sends the exception message under "error" and does not call setOk.
      return resp.setResponse(
        new JSONObject().put("error", downloadUpdateInfo.getException().getMessage())
      );
    } else {
      JSONObject response = new JSONObject();
      if(downloadUpdateInfo.isMinorUpdateAvailable()) {
        response.put("new minor update downloaded", downloadUpdateInfo.getMinorUpdateVersion().toString());
      }
      if(downloadUpdateInfo.isMajorUpdateAvailable()) {
        response.put("new major update available (manual update required)", downloadUpdateInfo.getMajorUpdateVersion().toString());
      }
      // Minor and major entries can both appear; this message is added only when neither flag is
      // set, so a successful response always has at least one key.
      if(!downloadUpdateInfo.isMajorUpdateAvailable() && !downloadUpdateInfo.isMinorUpdateAvailable()) {
        response.put("message", "already updated");
      }
      return resp.setResponse(response).setOk();
    }
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
