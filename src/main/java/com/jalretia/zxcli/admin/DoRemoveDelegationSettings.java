/*
 * Builds a removal request for the delegation-edit action, sends it to the host, prints the
 * formatted reply and then hands the reply to the progress monitor. The request reuses the
 * doEditDelegationSettings action, and only the mode value marks it as a removal. The account and
 * the domain come from the command line through the schema.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.admin.papi.DoEditDelegationSettingsHandler;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoRemoveDelegationSettings extends ZxAdminCommand {

    public DoRemoveDelegationSettings(final ZxCommand parent) {
        super(parent);
    }

    /**
     * Both parameters are flagged true, and the usage example passes the two values by position
     * without their names: account first, then domain.
     */
    @Override
    public ZxCLIParameter[] getSchema(){
        final ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "account", true, String.class),
                new ZxCLIParameter("domain", "domain", true, String.class)
        };
        return schema;
    }


    @Override
    public int exec(final String[] args) throws Exception {
        final  JSONObject   request = new JSONObject( );

        request.put(          "module", "ZxAdmin" );
        request.put(          "action", "doEditDelegationSettings" );
        request.put(            "mode", DoEditDelegationSettingsHandler.Mode.ZxDoRemoveDelegationSettings );
        request.put(         "message", true );
        request.put(       "requestIp", "127.0.0.1" );

        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );


        // The reply is printed first and then passed to the monitor, and exec returns 0 whatever
        // the reply holds.
        final JSONObject    info = getCommandExecutor( ).doRequest( request, getHost( ) );
        System.out.println( new ZxResponseFormatter( ).format( info, isJSONOutput( ) ) );
        new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", info );
        return 0;

    }

    @Override
    public String getCommandName() {
        return "doRemoveDelegationSettings";
    }

    @Override
    public String getDescription() {
        return "Removes a delegation privilege for a user on a domain";
    }

    @Override
    public String getUsageExample() {
        return
                "zxsuite admin doRemoveDelegationSettings john@example.com example.com\n" +
                "John no longer administers domain example.com";
    }
}
