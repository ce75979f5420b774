/*
 * Sends a ZxAdmin rights-migration request, prints the formatted reply and then hands it to the
 * progress monitor for ZxAdmin. The only parameter is an optional boolean, force, which defaults
 * to false.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoMigrateAdmin extends ZxAdminCommand
{

    /**
     * Default constructor
     *
     * @param parent the parent command
     */
    public DoMigrateAdmin(final ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema()
    {
        ZxCLIParameter[] schema = {new ZxCLIParameter("force", "force", false, Boolean.class).setDefaultValue("false")};
        return schema;
    }

    @Override
    public int exec(final String[] args) throws Exception
    {
        JSONObject jObj = new JSONObject();
        jObj.put("module", "ZxAdmin");
        // The action string is written here and not taken from getCommandName, so renaming the
        // command leaves the request unchanged. Editing this string changes the action that is
        // sent.
        jObj.put("action", "doHazelcastAdminMigration");
        ZxDefaultParser parser = new ZxDefaultParser(getSchema());
        parser.applySchema(jObj, args);

        JSONObject info = getCommandExecutor().doRequest(jObj, getHost());
        System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxAdmin", info);
        // The exit code is 0 whatever the reply contains.
        return 0;
    }

    @Override
    public String getCommandName()
    {
        return "doMigrateAdmin";
    }

    @Override
    public String getDescription()
    {
        return "update the configuration of rights";
    }

    @Override
    public String getUsageExample()
    {
        return "" +
                "zxsuite admin doMigrateAdmin\n" +
                "zxsuite admin doMigrateAdmin force true";
    }

}
