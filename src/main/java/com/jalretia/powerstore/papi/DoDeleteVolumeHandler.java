/*
 * Handles a request to delete a store volume. It finds the volume by the volumeId parameter or,
 * when no id is given, by volumeName, then asks the VolumeManager to delete it by id and reports
 * the result as JSON. A failed lookup becomes UnableToFindVolumeError, a false result from delete
 * becomes an encoded UnableToDeleteVolumeError, and any other ZimbraException is encoded by the
 * outer catch.
 */
package com.jalretia.powerstore.papi;

import com.jalretia.lib.Error.UnableToDeleteVolumeError;
import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;

import javax.inject.Inject;

import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;

public class DoDeleteVolumeHandler extends ZEPAPIHandler
{
  private final VolumeManager mVolumeManager;

  @Inject
  public DoDeleteVolumeHandler(VolumeManager volumeManager)
  {
    mVolumeManager = volumeManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try {
      String volumeId = context.getParameter("volumeId",null);
      StoreVolume vol;
      // volumeId wins when both are supplied; volumeName is read only when the id parameter is
      // absent, since its default is null.
      if(volumeId!=null) {
        try {
          vol = mVolumeManager.getById(volumeId);
        } catch (ZimbraException noVol) {
          throw new UnableToFindVolumeError(volumeId);
        }
      } else {
        String volumeName = context.getParameter("volumeName");
        try {
          vol = mVolumeManager.getVolumeByName(volumeName);
        } catch (ZimbraException noVol) {
          throw new UnableToFindVolumeError(volumeName);
        }
        // The lookup by name can return null as well as throw, so both outcomes give the same
        // not-found error carrying the requested name.
        if(vol == null) {
          throw new UnableToFindVolumeError(volumeName);
        }
      }

      ZELog.powerstore.info("Deleting "+vol.getName()+" from the server...");
      // The volume name is logged before and after the call, so the log records the attempt even
      // when delete returns false.
      boolean succeded = mVolumeManager.delete(vol.getId());
      ZELog.powerstore.info(vol.getName() + (succeded ? "" : "NOT") + " deleted from the server.");
      if(!succeded) {
        return encodeError(new UnableToDeleteVolumeError(vol.getName()));
      }
      resp.json().put("response","Volume " + vol.getName() + " is been deleted.");
      return resp.setOk();
    } catch (ZimbraException ex1) {
      return encodeException(ex1);
    }
  }
}
