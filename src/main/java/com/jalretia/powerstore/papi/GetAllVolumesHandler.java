/*
 * Lists the local server's store volumes as JSON, grouped into primaries, secondaries and indexes
 * arrays. The constructor resolves the local server config once. handle then builds one entry per
 * volume and uses getS3Descriptor to add bucket settings to volumes whose root path carries the S3
 * prefix. Each entry is flagged isCurrent by comparing its id with the volume manager's current
 * volume of the same type. needsModuleEnabled returns false, so the handler is not tied to the
 * module being enabled.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.powerstore.StoreType;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class GetAllVolumesHandler extends ZEPAPIHandler
{
    private final VolumeManager   mVolumeManager;
    private final ServerConfig mServerConfig;

    @Inject
    public GetAllVolumesHandler( VolumeManager volumeManager, Provisioning provisioning, ConfigProvider configProvider )
    {
        mVolumeManager = volumeManager;
        // Looked up once here for the local server; every getS3Descriptor call reads the S3 store
        // list from this same config object.
        mServerConfig = configProvider.getServerConfig(provisioning.getLocalServer());
    }

    /**
     * Scans the configured S3 stores in order and returns the first whose volume id equals the
     * given id by string equality, or null when none matches.
     */
    @Nullable
    private S3StoreDescriptor getS3Descriptor(String volumeId)
    {
        for (S3StoreDescriptor s3store : mServerConfig.getS3Stores())
        {
            if (s3store.getVolumeId().equals(volumeId))
            {
                return s3store;
            }
        }

        return null;
    }

    /**
     * Process the request and return a response.
     */
    @Override
    public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
    {
        ZEPAPIResponse resp        = new ZEPAPIResponse();
        JSONArray      primaries   = new JSONArray();
        JSONArray      secondaries = new JSONArray();
        JSONArray      indexes     = new JSONArray();

        // The three current volumes are fetched once before the loop, so every entry's isCurrent
        // flag is judged against the same snapshot.
        List<StoreVolume> volumes              = mVolumeManager.getAll();
        StoreVolume             currentPrimaryVolume   = mVolumeManager.getCurrentMessageVolume();
        StoreVolume             currentSecondaryVolume = mVolumeManager.getCurrentSecondaryMessageVolume();
        StoreVolume             currentIndexVolume     = mVolumeManager.getCurrentIndex();

        for(StoreVolume vol : volumes)
        {
            ZELog.core.debug("Volume: "+vol.toString());

            JSONObject jsonVol = new JSONObject();

            // The string id is parsed as a short for the JSON value; an id that is not numeric, or
            // lies outside -32768..32767, throws NumberFormatException and ends the whole request.
            short vol_id = Short.parseShort( vol.getId() );

            jsonVol.put( "id", vol_id );
            jsonVol.put( "name", vol.getName() );

            StoreType storeType;
            String rootPath = vol.getRootPath();
            // S3 volumes have a root path prefixed with the store type name
            if (rootPath.startsWith(StoreType.S3.name()+"-"))
            {
                // An S3-prefixed volume with no matching descriptor is skipped by the continue, so
                // it appears in none of the three arrays.
                S3StoreDescriptor s3store = getS3Descriptor(vol.getId());
                if (s3store == null)
                    continue;

                storeType = StoreType.S3;
                // S3 entries always report compressed as true, without reading the volume's own
                // compression flag, and they carry no path or threshold keys.
                jsonVol.put("compressed", true );
                jsonVol.put("bucketConfigurationId", s3store.getBucketConfigurationId());
                jsonVol.put("useInfrequentAccess", s3store.getUseInfrequentAccess());
                jsonVol.put("infrequentAccessThreshold", s3store.getInfrequentAccessThreshold());
                jsonVol.put("volumePrefix", s3store.getVolumePrefix());
            }
            else
            {
                storeType = StoreType.LOCAL;
                // Local entries expose the root path and the volume's own compression settings
                // instead of bucket fields.
                jsonVol.put("path", vol.getRootPath());
                jsonVol.put("compressed", vol.getCompressBlobs());
                jsonVol.put("threshold", vol.getCompressionThreshold());

            }

            jsonVol.put("storeType", storeType);

            // A volume whose type matches none of the three cases is built but never added, so it
            // is silently left out of the response.
            switch( vol.getType() )
            {
                case StoreVolume.TYPE_MESSAGE:
                    // isCurrent is false when no current primary volume is set; otherwise ids are
                    // compared as strings. The two cases below follow the same rule.
                    jsonVol.put( "isCurrent", currentPrimaryVolume != null && vol.getId().equals(currentPrimaryVolume.getId()) );
                    jsonVol.put( "volumeType","primary" );
                    primaries.put( jsonVol );
                    break;
                case StoreVolume.TYPE_MESSAGE_SECONDARY:
                    jsonVol.put( "isCurrent", currentSecondaryVolume != null && vol.getId().equals(currentSecondaryVolume.getId()) );
                    jsonVol.put( "volumeType", "secondary" );
                    secondaries.put( jsonVol );
                    break;
                case StoreVolume.TYPE_INDEX:
                    jsonVol.put( "isCurrent", currentIndexVolume != null && vol.getId().equals(currentIndexVolume.getId()) );
                    jsonVol.put( "volumeType","index" );
                    indexes.put( jsonVol );
                    break;
            }
        }
        // All three keys are always present, as empty arrays when no volume of that type was
        // found.
        JSONObject response = new JSONObject()
                .put( "primaries",   primaries )
                .put( "secondaries", secondaries )
                .put( "indexes",     indexes );
        resp.json().put( "response", response );

        return resp.setOk();
    }

    /**
     * Does this API handler require the Powerstore module to be enabled?
     */
    @Override
    public boolean needsModuleEnabled()
    {
        return false;
    }
}
