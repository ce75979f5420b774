/*
 * Updates an existing store volume's name, path, type, compression flag and compression threshold,
 * filling any parameter the caller leaves out with the volume's present value. handle first calls
 * setDefaultValues, which finds the volume by id or by current name and copies its settings into
 * the def* fields. Each parameter that still holds the INHERITED_VALUE marker is then replaced
 * from those fields before VolumeManager.update runs. When volumeCurrent is true, the updated
 * volume is also made current for the requested type. If the updated volume is a secondary volume,
 * the current flag is first removed from every configured S3 store with a different volume id.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.InvalidVolumeTypeError;
import com.jalretia.lib.Error.UnableToFindVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.Collection;
import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;

public class DoUpdateVolumeHandler extends ZEPAPIHandler {

  /**
   * This is the default for every optional parameter. A value equal to it, compared ignoring case,
   * means the volume's present setting is kept.
   */
  public static final String INHERITED_VALUE = "inherited_value";
  private final VolumeManager mVolumeManager;

  /**
   * These fields are rewritten by setDefaultValues on each request and read later in the same
   * handle call, so setDefaultValues must run before any inherited value is resolved.
   */
  private String defVolumeName;
  private String defVolumePath;
  private short defVolumeType;
  private String defVolumeTypeString;
  private String defVolumeCompression;
  private String defVolumeThreshold;
  private final ServerConfig mServerConfig;

  @Inject
  public DoUpdateVolumeHandler( VolumeManager volumeManager, ConfigProvider configProvider, Provisioning provisioning )
  {
    mVolumeManager = volumeManager;
    // The server config is resolved once, for the local server, when the handler is built, and
    // every request reuses it.
    mServerConfig = configProvider.getServerConfig( provisioning.getLocalServer() );
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String volumeId = context.getParameter( "volumeId", null );

      String currentVolumeName = null;
      // With an id given, currentVolumeName stays null and the volume is matched by id alone; with
      // no id, the match is by name alone.
      if( volumeId == null )
      {
        currentVolumeName = context.getParameter( "currentVolumeName" );
      }
      String volumeTypeString = context.getParameter( "volumeType", INHERITED_VALUE );
      String volumeName = context.getParameter( "volumeName", INHERITED_VALUE );
      String volumePath = context.getParameter( "volumePath", INHERITED_VALUE );
      String volumeCompressedString = context.getParameter( "volumeCompressed", INHERITED_VALUE );
      String volumeThresholdString = context.getParameter( "volumeThreshold", INHERITED_VALUE );
      boolean volumeCurrent = context.getBoolean( "volumeCurrent", false );

      // The returned id replaces volumeId, so a request made by name continues with the real id of
      // the matched volume.
      volumeId = setDefaultValues( currentVolumeName, volumeId );

      if( volumeName.equalsIgnoreCase( INHERITED_VALUE ) )
      {
        volumeName = defVolumeName;
      }

      if( volumePath.equalsIgnoreCase( INHERITED_VALUE ) )
      {
        volumePath = defVolumePath;
      }

      boolean volumeCompressed;
      if(  volumeCompressedString.equalsIgnoreCase( INHERITED_VALUE ) )
      {
        // The inherited flag is parsed back from its stored string. Boolean.valueOf gives true
        // only for "true" in any case, so an explicit "yes" means false.
        volumeCompressed = Boolean.valueOf( defVolumeCompression );
      }
      else
      {
        volumeCompressed = Boolean.valueOf( volumeCompressedString );
      }

      long volumeThreshold;
      if( volumeThresholdString.equalsIgnoreCase( INHERITED_VALUE ) )
      {
        // Long.valueOf throws NumberFormatException for non-numeric text such as "10k"; the outer
        // catch logs it and encodes it as the response.
        volumeThreshold = Long.valueOf( defVolumeThreshold );
      }
      else
      {
        volumeThreshold = Long.valueOf(volumeThresholdString );
      }

      short volumeType;
      if( volumeTypeString.equalsIgnoreCase( INHERITED_VALUE ) )
      {
        volumeType = defVolumeType;
      }
      else
      {
        // Type names are matched case-sensitively, unlike the inherited marker, so "Primary" is
        // rejected with InvalidVolumeTypeError.
        if( !(volumeTypeString.equals("primary") || volumeTypeString.equals("secondary") || volumeTypeString.equals("index")) )
        {
          return encodeError( new InvalidVolumeTypeError() );
        }

        if( volumeTypeString.equals( "primary" ) )
        {
          volumeType = StoreVolume.TYPE_MESSAGE;
        }
        else if( volumeTypeString.equals( "secondary" ) )
        {
          volumeType = StoreVolume.TYPE_MESSAGE_SECONDARY;
        }
        else if( volumeTypeString.equals( "index" ) )
        {
          volumeType = StoreVolume.TYPE_INDEX;
        }
        else
        {
          volumeType = defVolumeType;
        }
      }

      // update always receives a full set of values: each one is either the caller's value or the
      // volume's present setting.
      StoreVolume newVol = mVolumeManager.update( volumeId, volumeType,volumeName, volumePath, volumeCompressed,volumeThreshold );
      if( volumeCurrent )
      {
        // Whether the S3 config is touched depends on the type of the returned volume, not on the
        // requested type string.
        if( newVol.getType() == StoreVolume.TYPE_MESSAGE_SECONDARY )
        {
          updateSecondaryCurrentInConfig( newVol.getId() );
        }
        // The requested volumeType and the new volume's id, parsed as a short (for example "3"
        // becomes 3), select which current volume is set.
        StoreVolume.setCurrentVolume( volumeType, Short.parseShort( newVol.getId() ) );
      }
      resp.json().put("response",new JSONObject().put("message","Volume "+volumeName+" updated."));
      return resp.setOk();
    }
    catch( Exception ex1 )
    {
      // Any Exception, including parse failures above, is logged with its full text and returned
      // as an encoded error instead of propagating.
      ZELog.powerstore.err( "Error updating volume: " + Utils.exceptionToString( ex1 ) );
      return encodeException( ex1 );
    }
  }

  /**
   * Removes the current flag from each configured S3 store whose volume id differs from the given
   * one, leaves the matching store unchanged, and writes the whole collection back as the s3Stores
   * attribute. A rejected write is only logged, with sensitive data stripped, so handle still
   * reports success.
   */
  private void updateSecondaryCurrentInConfig( String currentSecondaryVolumeId )
  {
    Collection<S3StoreDescriptor> stores = mServerConfig.getS3Stores();
    for( S3StoreDescriptor store : stores )
    {
      if( !store.getVolumeId().equals( currentSecondaryVolumeId ) )
      {
        store.removeIsCurrent();
      }
    }
    try
    {
      mServerConfig.setAttribute( Attribute.s3Stores, stores );
    } catch( InvalidValueForAttributeError invalidValueForAttributeError )
    {
      ZELog.powerstore.err( ZEUtils.exceptionToStringStripSensitiveData(
        invalidValueForAttributeError ) );
    }
  }

  /**
   * Scans all volumes for the first one whose id equals volumeId or whose name equals
   * currentVolumeName, with case-sensitive name matching. It copies that volume's settings into
   * the def* fields and returns its id. A matched volume whose type is not primary, secondary or
   * index raises InvalidVolumeTypeError, and finding no match raises UnableToFindVolumeError.
   */
  private String setDefaultValues( String currentVolumeName, String volumeId ) throws ZxError {
    List<StoreVolume> volumes = StoreVolume.getAll();
    for(StoreVolume vol : volumes) {
      String vol_id = vol.getId();
      // A volume is skipped only when neither its id nor its name matches. A null argument can
      // never equal a real id or name, so only the non-null one decides.
      if(!vol_id.equals( volumeId ) && !vol.getName().equals( currentVolumeName ) )
      {
        continue;
      }
      defVolumeName = vol.getName();
      defVolumePath = vol.getRootPath();
      // Compression settings are stored as strings and parsed back in handle only when the caller
      // leaves them inherited.
      defVolumeCompression = String.valueOf(vol.getCompressBlobs());
      defVolumeThreshold = String.valueOf(vol.getCompressionThreshold());
      defVolumeType = vol.getType();
      switch (defVolumeType) {
        case StoreVolume.TYPE_MESSAGE:
          defVolumeTypeString = "primary";
          break;
        case StoreVolume.TYPE_MESSAGE_SECONDARY:
          defVolumeTypeString = "secondary";
          break;
        case StoreVolume.TYPE_INDEX:
          defVolumeTypeString = "index";
          break;
        default:
          throw new InvalidVolumeTypeError(volumeId);
      }
      return vol.getId();
    }
    throw new UnableToFindVolumeError(volumeId);
  }
}
