/*
 * Fetches settings for every domain and converts domainAccountQuota to a readable size. Any quota
 * or account limit of zero or less is marked No limit. The list is wrapped under "Domain
 * settings", then the reply is printed and passed to the monitor. No schema is declared, so
 * arguments are parsed against the inherited one. A JSONException during the rewrite leaves the
 * reply printed without the wrapping.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import org.apache.commons.io.FileUtils;

public class GetDomainSettings extends ZxAdminCommand {

    public GetDomainSettings( final ZxCommand parent) {
        super(parent);
    }



    @Override
    public int exec(final String[] args) throws Exception {
        final  JSONObject   request = new JSONObject( );

        request.put(          "module", "ZxAdmin" );
        request.put(          "action", "getDomainSettings" );
        request.put(         "message", true );
        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );


        final JSONObject    info = getCommandExecutor( ).doRequest( request, getHost( ) );
        try {
            final JSONArray domainSettings = info.getJSONArray( "response" );
            for ( final Object raw : domainSettings ) {
                if (raw instanceof JSONObject) {
                    final JSONObject json = (JSONObject) raw;

                    final Long longDomainAccountQuota = json.getLong("domainAccountQuota");
                    // Only a positive quota counts as a limit: 10737418240 bytes prints as 10 GB,
                    // while 0 or -1 both print No limit.
                    if (longDomainAccountQuota > 0) {
                        json.put("domainAccountQuota",
                                FileUtils.byteCountToDisplaySize(longDomainAccountQuota.longValue()));
                    } else {
                        // domainAccountQuota <= 0
                        json.put("domainAccountQuota", "No limit");
                    }
                    // accountLimit is rewritten only when it is zero or negative. A positive count
                    // stays numeric, so the field holds numbers in some entries and text in
                    // others.
                    final Long longAccountLimit = json.getLong("accountLimit");
                    if (longAccountLimit <= 0) {
                        json.put("accountLimit", "No limit");
                    }
                }
            }
            info.put( "response", new JSONObject().put( "Domain settings", domainSettings ) );
        } catch ( JSONException e ) {
            // leave the response unformatted
        }
        // The reply goes to the monitor after printing, whether or not the rewrite succeeded.
        System.out.println( new ZxResponseFormatter( ).format( info, isJSONOutput( ) ) );
        new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", info );
        return 0;

    }

    @Override
    public String getCommandName() {
        return "getDomainSettings";
    }

    @Override
    public String getDescription() {
        return "Shows all domains' name, account number limit, and max account quota";
    }



}
