/*
 * Reports one volume's settings and, when a stats file exists, the outcome of its last blob move.
 * The volume is chosen by volumeId, or by volumeName only when no id is given. The StoreAccessor
 * from the provider supplies both the optional total size and the stats file. Stats are read
 * through a short-lived ZEPowerstoreStatsImpl that is closed as soon as the JSON has been fetched.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.ZEPowerstoreStats;
import com.jalretia.powerstore.ZEPowerstoreStatsImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.VolumeServiceException;
import org.openzal.zal.exceptions.ZimbraException;

public class GetVolumeStatsHandler extends ZEPAPIHandler
{
  private final VolumeManager         mVolumeManager;
  private final StoreAccessorProvider mStoreAccessorProvider;

  @Inject
  public GetVolumeStatsHandler(VolumeManager volumeManager, StoreAccessorProvider storeAccessorProvider)
  {
    mVolumeManager = volumeManager;
    mStoreAccessorProvider = storeAccessorProvider;
  }

  /**
   * Process the request and return a response.
   */
  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    // Built per request, so concurrent requests never share one mutable SimpleDateFormat.
    DateFormat df = new SimpleDateFormat("dd-MM-yyyy 'at' HH:mm:ss" );
    ZEPAPIResponse resp   = new ZEPAPIResponse();

    String nameToLook = null;
    // volumeId takes precedence; volumeName is read only when no id was given.
    String id = context.getParameter( "volumeId", null );
    if ( id == null )
      nameToLook  = context.getParameter( "volumeName" );

    Boolean      showSize    = context.getBoolean("showSize",false);
    context.getBoolean("showNumBlobs",false);


    try{
      StoreVolume  vol         = null;
      if(id != null)
      {
        vol = mVolumeManager.getById(id);
      }
      else
      {
        vol = mVolumeManager.getVolumeByName(nameToLook);
        // A name that matches no volume yields UnableToFindVolumeError instead of continuing with
        // a null volume.
        if(vol == null)
        {
          return encodeError( new UnableToFindVolumeError(nameToLook) );
        }
      }

      StoreAccessor storeAccessor = mStoreAccessorProvider.get(vol.getId());

      JSONObject jsonVol = new JSONObject();
      String rootPath   = vol.getRootPath();


      jsonVol.put( "id",          vol.getId() );
      jsonVol.put( "name",        vol.getName() );
      jsonVol.put( "path",        rootPath );
      jsonVol.put( "compressed",  vol.getCompressBlobs() );
      jsonVol.put( "threshold",   vol.getCompressionThreshold() );
      if(showSize) {
        long sizeOfDir = storeAccessor.getSize();
        String sizeStr;
        // A negative size is reported as larger than Long.MAX_VALUE, and zero is taken to mean the
        // size could not be read. Otherwise the size is shown in both forms: 1536 gives "1 KB
        // [1536 bytes]", since byteCountToDisplaySize rounds down to whole units.
        if (sizeOfDir < 0) {
          sizeStr = "Greater than " + FileUtils.byteCountToDisplaySize(Long.MAX_VALUE) +
              " [" + Long.MAX_VALUE + " bytes]";
        } else if (sizeOfDir == 0) {
          sizeStr = "Can't access size info";
        } else {
          sizeStr = FileUtils.byteCountToDisplaySize(sizeOfDir) + " [" + sizeOfDir + " bytes]";
        }
        jsonVol.put("totSize", sizeStr );
      }
      File powrSts = storeAccessor.getStatsFile();
      // Without a stats file, the response carries only the basic fields and no last-move keys.
      if(powrSts.exists().syncAndGet()){
        ZEPowerstoreStats tmpLocalStats = new ZEPowerstoreStatsImpl(storeAccessor, false);
        JSONObject stats = tmpLocalStats.getStatistics();
        // Closed right after getStatistics; every later read uses the returned JSON object, not
        // the stats instance.
        tmpLocalStats.close();

        String lastOutcome = stats.get(ZEPowerstoreStatsImpl.KEY_LAST_OUTCOME).toString();
        jsonVol.put("lastMoveOutcome",lastOutcome);

        Long lastMove = stats.optLong(ZEPowerstoreStatsImpl.KEY_LAST_MOVE_TIME);
        // A timestamp of zero or less is shown as "Not available." rather than formatted as a
        // date.
        if(lastMove > 0){
          jsonVol.put("lastMoveTimestamp",df.format(new Date(lastMove)));
        }else{
          jsonVol.put("lastMoveTimestamp","Not available.");
        }
        jsonVol.put("lastMoveDuration", ZEUtils.durationToString(stats.optLong(ZEPowerstoreStatsImpl.KEY_LAST_MOVE_DURATION)));
        jsonVol.put("lastItemMovedCount",stats.optLong(ZEPowerstoreStatsImpl.KEY_MOVED_LAST));

        // Saved bytes are bytes read minus bytes written. For example, 10485760 read and 4194304
        // written gives 6291456, displayed as "6 MB".
        Long bytesSaved = stats.optLong(ZEPowerstoreStatsImpl.KEY_READ_TOTAL)-stats.optLong(ZEPowerstoreStatsImpl.KEY_WRITTEN_TOTAL);
        jsonVol.put("bytesSaved",FileUtils.byteCountToDisplaySize(bytesSaved));

        Long bytesSavedLast = stats.optLong(ZEPowerstoreStatsImpl.KEY_READ_LAST)-stats.optLong(ZEPowerstoreStatsImpl.KEY_WRITTEN_LAST);
        jsonVol.put("bytesSavedLast", FileUtils.byteCountToDisplaySize(bytesSavedLast));

      }

      resp.json().put("response", new JSONObject().put("volume",jsonVol));

      return resp.setOk();
    }
    catch(VolumeServiceException e)
    {
      // Reported as volume not found, using the name parameter, which is null when the request
      // used volumeId.
      return encodeError( new UnableToFindVolumeError(nameToLook) );
    }
    catch(VfsError e)
    {
      return encodeException(e);
    }
    catch(ZimbraException e)
    {
      return encodeException(e);
    }
  }

  private void getNumberOfBlobs(StoreVolume volume)
      throws ZimbraException, ZxError
  {
    throw new NoSuchMethodError("Temporary not available.");
  }
}
