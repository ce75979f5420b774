/*
 * Sends the doRepairAdmin action to the host, prints the formatted reply and passes it to the
 * progress monitor. It sets neither message nor requestIp and declares no schema of its own, so
 * any arguments are parsed against the inherited schema.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoRepairAdmin extends ZxAdminCommand {

    public DoRepairAdmin(final ZxCommand parent) {
        super(parent);
    }

    @Override
    public int exec(final String[] args) throws Exception {
        final  JSONObject   request = new JSONObject( );

        request.put(  "module", "ZxAdmin" );
        request.put(  "action", "doRepairAdmin" );


        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );

        // exec returns 0 regardless of what the reply contains, so an outcome shows only in the
        // printed output.
        final JSONObject    info = getCommandExecutor( ).doRequest( request, getHost( ) );
        System.out.println( new ZxResponseFormatter( ).format( info, isJSONOutput( ) ) );
        new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", info );
        return 0;

    }

    @Override
    public String getCommandName() {
        return "doRepairAdmin";
    }

    @Override
    public String getDescription() {
        return "Repair Admin delegation and domain setting from Hazelcast";
    }

    @Override
    public String getUsageExample() {
        return
                "zxsuite admin doRepairAdmin";
    }
}
