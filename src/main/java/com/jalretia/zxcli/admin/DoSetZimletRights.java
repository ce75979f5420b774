/*
 * Sends the doSetZimletRights action with the message flag and a fixed request IP, prints the
 * formatted reply and passes it to the progress monitor.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoSetZimletRights extends ZxAdminCommand {

    public DoSetZimletRights(final ZxCommand parent) {
        super(parent);
    }

    /**
     * The schema is an empty array, so this command defines no parameters of its own.
     */
    @Override
    public ZxCLIParameter[] getSchema(){
        return new ZxCLIParameter[ ]{
        };
    }


    @Override
    public int exec(final String[] args) throws Exception {
        final  JSONObject   request = new JSONObject( );

        request.put(          "module", "ZxAdmin" );
        request.put(          "action", "doSetZimletRights" );
        request.put(         "message", true );
        request.put(       "requestIp", "127.0.0.1" );

        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );


        // Output is printed before monitoring starts, and 0 is returned whatever the reply says,
        // so callers cannot tell success from failure by the exit value.
        final JSONObject    info = getCommandExecutor( ).doRequest( request, getHost( ) );
        System.out.println( new ZxResponseFormatter( ).format( info, isJSONOutput( ) ) );
        new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", info );
        return 0;

    }

    @Override
    public String getCommandName() {
        return "doSetZimletRights";
    }

    @Override
    public String getDescription() {
        return "Fixes the administrative zimlet rights for all delegated admins.";
    }
}
