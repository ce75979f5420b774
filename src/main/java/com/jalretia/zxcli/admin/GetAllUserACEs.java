/*
 * Sends getAllUserACEs for one account, prints the formatted reply and then passes the reply to
 * the progress monitor.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class GetAllUserACEs extends ZxAdminCommand {

    public GetAllUserACEs(final ZxCommand parent) {
        super(parent);
    }

    /**
     * The only parameter, account, is flagged true, so every call is about a single account.
     */
    @Override
    public ZxCLIParameter[] getSchema(){
        final ZxCLIParameter[] schema={
                new ZxCLIParameter("account", "account", true, String.class)
        };
        return schema;
    }


    @Override
    public int exec(final String[] args) throws Exception {
        final  JSONObject   request = new JSONObject( );

        // No requestIp is added here: only module, action and the message flag are set before the
        // parsed arguments.
        request.put(          "module", "ZxAdmin" );
        request.put(          "action", "getAllUserACEs" );
        request.put(         "message", true );

        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );

        // exec returns 0 regardless of the reply's content, so problems appear only in the printed
        // output.
        final JSONObject    info = getCommandExecutor( ).doRequest( request, getHost( ) );
        System.out.println( new ZxResponseFormatter( ).format( info, isJSONOutput( ) ) );
        new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", info );
        return 0;

    }

    @Override
    public String getCommandName() {
        return "getAllUserACEs";
    }

    @Override
    public String getDescription() {
        return "Shows all Access Control Entries [ACEs] that have a an account as grantee";
    }


}
