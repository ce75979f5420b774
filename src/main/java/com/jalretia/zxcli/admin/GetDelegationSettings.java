/*
 * Fetches delegation settings, rewrites each entry's adminQuota as readable text, wraps the list
 * under a "Delegated admins" key, then prints the reply and passes it to the monitor. If the
 * response is not an array, or a field cannot be read, the JSONException is swallowed and the
 * reply is printed without the wrapping.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import org.apache.commons.io.FileUtils;

public class GetDelegationSettings extends ZxAdminCommand {

    public GetDelegationSettings( final ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema(){
        final ZxCLIParameter[] schema={
                new ZxCLIParameter( "domain", "domain", false, String.class )
        };
        return schema;
    }

    @Override
    public int exec(final String[] args) throws Exception {
        final  JSONObject   request = new JSONObject( );

        request.put(          "module", "ZxAdmin" );
        request.put(          "action", "getDelegationSettings" );
        request.put(         "message", true );
        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );


        final JSONObject    info = getCommandExecutor( ).doRequest( request, getHost( ) );
        try {
            final JSONArray delegationSettings = info.getJSONArray( "response" );

            // Entries that are not JSON objects are skipped and stay in the list unchanged.
            for ( final Object raw : delegationSettings ) {
                if (raw instanceof JSONObject ) {
                    final JSONObject json = (JSONObject) raw;

                    final Long longAdminQuota = json.getLong("adminQuota");

                    // The quota is a byte count. A positive value becomes a size rounded down to
                    // whole units, so 1610612736 becomes 1 GB. Zero reads Unlimited, and a
                    // negative value reads None.
                    if (longAdminQuota > 0) {
                        json.put("adminQuota", FileUtils.byteCountToDisplaySize(longAdminQuota.longValue()));
                    } else if (longAdminQuota == 0) {
                        json.put("adminQuota", "Unlimited");
                    } else {
                        json.put("adminQuota", "None");
                    }

                }
            }
            // The wrapping happens only after every entry is converted, so the key is absent
            // whenever the loop throws.
            info.put( "response", new JSONObject().put( "Delegated admins", delegationSettings ) );
        } catch ( JSONException e ) {
            // leave the response unformatted
        }
        System.out.println( new ZxResponseFormatter( ).format( info, isJSONOutput( ) ) );
        new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", info );
        return 0;

    }

    @Override
    public String getCommandName() {
        return "getDelegationSettings";
    }

    @Override
    public String getDescription() {
        return "Shows delegated admins with their domains of competency, the " +
                "viewMail attribute and the admin-assignable quota";
    }


}
