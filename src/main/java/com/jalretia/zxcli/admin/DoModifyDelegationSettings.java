/*
 * Changes an account's existing delegation rights on a domain. It uses the same ZxAdmin
 * doEditDelegationSettings action as the add command, but in the modify mode. exec sets the fixed
 * fields, applies the parsed arguments, sends the request through the inherited executor to the
 * configured host, prints the reply and starts progress monitoring for ZxAdmin.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.admin.papi.DoEditDelegationSettingsHandler;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoModifyDelegationSettings extends ZxAdminCommand
{

    /**
     * Default constructor
     *
     * @param parent
     *            the parent command
     */
    public DoModifyDelegationSettings(final ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema()
    {
        // Same parameters as the add command, but viewMail, editFeatures and adminQuota carry no
        // default value here. account and domain remain the two mandatory ones.
        ZxCLIParameter[] schema = {
            new ZxCLIParameter("account", "account", true, String.class),
            new ZxCLIParameter("domain", "domain", true, String.class),
            new ZxCLIParameter("viewMail", "viewMail", false, Boolean.class),
            new ZxCLIParameter("editFeatures", "editFeatures", false, Boolean.class),
            new ZxCLIParameter("adminQuota", "adminQuota", false, String.class)};
        return schema;
    }

    @Override
    public int exec(final String[] args) throws Exception
    {
        JSONObject jObj = new JSONObject();
        jObj.put("module", "ZxAdmin");
        jObj.put("action", "doEditDelegationSettings");
        // This mode value alone separates an edit from an add on the server action.
        jObj.put("mode", DoEditDelegationSettingsHandler.Mode.ZxDoModifyDelegationSettings);
        jObj.put("message", true);
        // The loopback address is sent as the request IP on every call.
        jObj.put("requestIp","127.0.0.1");
        ZxDefaultParser parser = new ZxDefaultParser(getSchema());
        parser.applySchema(jObj, args);

        JSONObject info = getCommandExecutor().doRequest(jObj, getHost());
        System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxAdmin", info);

        return 0;
    }

    @Override
    public String getCommandName()
    {
        // The command name matches the action string, not the class name. The help and the usage
        // examples use doEditDelegationSettings.
        return "doEditDelegationSettings";
    }

    @Override
    public String getDescription()
    {
        return "Edits the delegation privileges for a user on a domain";
    }

    @Override
    public String getUsageExample()
    {
        return "\n" +
                "zxsuite admin doEditDelegationSettings john@example.com example.com viewMail true adminQuota -1\n" +
                "Edits John's delegation rights for domain example.com, with the right to view user mail on such domain and\n" +
                "no right to grand quotas to users.\n\n" +
                "zxsuite admin doEditDelegationSettings john@example.com example.com adminQuota 0\n" +
                "Edits John's delegation rights for domain example.com, with the right to assign unlimited quotas to users.\n"+
                "\n" +
                "zxsuite admin doEditDelegationSettings john@example.com example.com adminQuota 10gb\n" +
                "Edits John's delegation rights for domain example.com, with the right to assign quotas up to 10gb to each user."+
                "\n\n";
    }

}
