/*
 * Queries recorded admin activity, with optional filters on admin, action name, date range, client
 * IP and outcome, and can deliver the results by email attachment, briefcase, both or neither.
 * exec handles notification_mode itself before schema parsing: it checks the value, turns it into
 * boolean request flags and strips the name and value from args. The parser then sees only the
 * remaining filters. If the reply carries an operationId, the progress monitor follows it;
 * otherwise the formatted reply is printed.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Date;

public class DoShowAdminActivity extends ZxAdminCommand {

    public DoShowAdminActivity(final ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getCommandOperationName( ){
        return "LogNotification";
    }

    /**
     * Every entry is optional. The first name is the one typed on the command line, and several
     * second names differ from it, for example success and outcome, or max_results and
     * maxResultSize. Defaults are false for show_admin_logins, 1000 for max_results and none for
     * notification_mode.
     */
    @Override
    public ZxCLIParameter[] getSchema(){
        final ZxCLIParameter[] schema={
                new ZxCLIParameter( "admin"            , "admin"           ,           false, ZxAccount        .class ),
                new ZxCLIParameter( "action_name"      , "actionName"      ,           false, String           .class ),
                new ZxCLIParameter( "date_start"       , "dateStart"       ,           false, Date             .class ),
                new ZxCLIParameter( "date_end"         , "dateEnd"         ,           false, Date             .class ),
                new ZxCLIParameter( "client_ip"        , "clientIP"        ,           false, String           .class ),
                new ZxCLIParameter( "success"          , "outcome"         ,           false, Boolean          .class ),
                new ZxCLIParameter( "show_admin_logins", "showAuths"       ,           false, Boolean          .class ).setDefaultValue("false"),
                new ZxCLIParameter( "max_results"      , "maxResultSize"   ,           false, Integer          .class ).setDefaultValue("1000"),
                new ZxCLIParameter( "notification_mode", "notificationMode",           false, ZxMultipleChoice  .class ).setExample( "none|email|briefcase|both" ).setDefaultValue("none"),
        };
        return schema;
    }

    /**
     * The placeholders name the counters shown during the operation: logs, logs read, files read,
     * and servers done out of the total.
     */
    @Override
    public String getProgressTemplate( ){
        return " -- \n"
                + "Logs:               ${0,numLogs}\n"
                + "Logs read:          ${0,logsRead}\n"
                + "Files read:         ${0,filesRead}\n"
                + "Servers done/total: ${0,serversDone}/${??,totServers}\n";
    }
    @Override
    public boolean isProgressSupported( ){
        return true;
    }
    @Override
    public int exec(String[] args) throws Exception {
        final JSONObject request = new JSONObject( );
        request.put( "module"          , "ZxAdmin" );
        request.put( "action"          , "doShowAdminActivity" );
        request.put( "clirequest"      , true );
        request.put( "message"         , true );


        // index is the first position of the notification_mode name in args. The checks run in
        // this order, so a duplicate is reported even when a value is also missing.
        int index;
        if ( ( index = ZEArrayUtils.firstIndexOf( args, "notification_mode" ) ) >= 0 ) {
            if ( index != ZEArrayUtils.lastIndexOf( args, "notification_mode" ) ) {
                System.out.println( "More than one value specified for the 'notification_mode' parameter" );
                return 0;
            } else if ( args.length <= index + 1 ) {
                System.out.println( "No value specified for the 'notification_mode' parameter" );
                return 0;
            } else {
                // The value is matched without regard to case, so EMAIL and Email pick the same
                // flags. none sets only notificationMode to false. The other three values set it
                // to true and choose attachment and briefcase as follows: email gives true and
                // false, briefcase gives false and true, both gives true and true.
                final String notificationMode = args[ index + 1 ];

                if ( notificationMode.equalsIgnoreCase( "none" ) )
                {
                    request.put( "notificationMode" , false );
                }
                else if ( notificationMode.equalsIgnoreCase( "email" ) )
                {
                    request.put( "notificationMode" , true );
                    request.put( "attachment"       , true );
                    request.put( "briefcase"        , false );

                }
                else if ( notificationMode.equalsIgnoreCase( "briefcase" ) )
                {
                    request.put( "notificationMode", true );
                    request.put( "attachment"     , false );
                    request.put( "briefcase"      , true );

                }
                else if ( notificationMode.equalsIgnoreCase( "both" ) )
                {
                    request.put( "notificationMode", true );
                    request.put( "attachment"     , true );
                    request.put( "briefcase"      , true );
                }
                else {
                    // Any other value stops the command before a request is sent, and exec still
                    // returns 0, as in the two checks above.
                    System.out.println( "Invalid value '" + notificationMode + "' for the 'notification_mode' parameter" );
                    return 0;
                }

                // drop both the parameter name and its value before schema parsing
                args = ZEArrayUtils.removeFromArray( args, index );
                args = ZEArrayUtils.removeFromArray( args, index );
            }
        } else {
            // Without the parameter, notifications are turned off and attachment and briefcase are
            // left unset.
            request.put("notificationMode", false );
        }



        new ZxDefaultParser( getSchema( ) ).applySchema( request, args );
        final JSONObject response = getCommandExecutor( ).doRequest( request, getHost( ) );
        // When response holds an operationId, only the progress monitor gets the reply. Otherwise
        // only the formatter's output is printed.
        if ((response.containsKey("response"))&&(response.getJSONObject("response").containsKey("operationId"))){

            new ZxOperationProgressMonitor( this ).monitorProgress( "ZxAdmin", response );
        }
        else
        System.out.println( new ZxResponseFormatter( ).format( response, isJSONOutput( ) ) );
        return 0;
    }

    @Override
    public String getCommandName() {
        return "doShowAdminActivity";
    }

    @Override
    public String getDescription() {
        return "Shows all recorded admin activity";
    }
    @Override
    public String getUsageExample( ) {
        return  "zxsuite admin doShowAdminActivity admin john@example.com date_start 10/03/2013 notification_mode briefcase" + "\n" +
                "Uploads a csv to the global admin's briefcase containing all of John's activity" +
                " recorded after 10/03/2013." + "\n\n" +
                "zxsuite admin doShowAdminActivity admin john@example.com date_start 10/03/2013 notification_mode none" + "\n" +
                "Same as before, but shows results in CLI instead of uploading a csv file to briefcase.";
    }
}
