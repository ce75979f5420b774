/*
 * Sends resetDomainSettings for one domain with the message flag, prints the formatted reply and
 * passes it to the progress monitor.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class ResetDomainSettings extends ZxAdminCommand {

    public ResetDomainSettings(final ZxCommand parent) {
        super(parent);
    }

    /**
     * domain is the only parameter and is flagged true, so each call resets exactly one named
     * domain.
     */
    @Override
    public ZxCLIParameter[] getSchema(){
        final ZxCLIParameter[] schema={
                new ZxCLIParameter("domain", "domain", true, String.class)
        };
        return schema;
    }


    @Override
    public int exec(final String[] args) throws Exception {
        final  JSONObject   request = new JSONObject( );

        request.put(          "module", "ZxAdmin" );
        request.put(          "action", "resetDomainSettings" );
        // No requestIp is set, unlike the delegation-removal and zimlet commands.
        request.put(         "message", true );


        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );

        // exec returns 0 whatever the reply reports, so the outcome is visible only in the printed
        // output.
        final JSONObject    info = getCommandExecutor( ).doRequest( request, getHost( ) );
        System.out.println( new ZxResponseFormatter( ).format( info, isJSONOutput( ) ) );
        new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", info );
        return 0;

    }

    @Override
    public String getCommandName() {
        return "resetDomainSettings";
    }

    @Override
    public String getDescription() {
        return "Resets global account limit, account limit per cos, and domain account quota for the selected domain";
    }
}
