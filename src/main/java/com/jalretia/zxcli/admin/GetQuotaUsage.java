/*
 * Fetches per-mailbox quota usage. When the reply is ok, it prints each mailbox's name, used space
 * and limit as plain text instead of the formatted reply; otherwise the formatter prints the
 * reply. Both paths then pass the reply to the progress monitor.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import org.apache.commons.io.FileUtils;

public class GetQuotaUsage extends ZxAdminCommand {

    public GetQuotaUsage( final ZxCommand parent) {
        super(parent);
    }


    @Override
    public int exec( final String[] args ) throws Exception {
        final JSONObject request = new JSONObject( );

        request.put( "module", "ZxAdmin" );
        request.put( "action", "getQuotaUsage" );

        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );

        final JSONObject info = getCommandExecutor( ).doRequest( request, getHost( ) );
        // A missing ok field counts as false, so such replies go to the formatter. The plain-text
        // path ignores isJSONOutput, so JSON output is never produced when the call succeeds.
        if ( info.optBoolean( "ok", false ) ) {
            final JSONArray usages = info.getJSONObject( "response" ).getJSONArray( "usages" );

            for ( int i = 0; i < usages.length( ); i++ ) {
                final JSONObject usage = usages.getJSONObject( i );

                // Both values are byte counts. A used value of 524288000 prints as 500 MB, and a
                // limit of 0 or less prints Unlimited instead of a size.
                final long    l_used      = usage.getLong( "used" );
                final long    l_limit     = usage.getLong( "limit" );
                final String  s_used      = FileUtils.byteCountToDisplaySize( l_used );
                final String  s_limit     = l_limit > 0L ? FileUtils.byteCountToDisplaySize( l_limit ) : "Unlimited";

                System.out.println( "User: " + usage.getString( "name" ) );
                System.out.println( "Used space: " + s_used );
                // The extra newline leaves a blank line between mailboxes.
                System.out.println( "Limit: " + s_limit + "\n" );
            }

        } else {
            System.out.println( new ZxResponseFormatter( ).format( info, isJSONOutput( ) ) );
        }

        new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", info );

        return 0;
    }


    @Override
    public String getCommandName() {
        return "getQuotaUsage";
    }

    @Override
    public String getDescription() {
        return "Displays mailbox quota usages";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite admin getQuotaUsage" + "\n" +
                "Shows every mailbox's quota usage statistics";
    }
}
