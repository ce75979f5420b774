/*
 * Grants a user delegation rights on a domain by sending the ZxAdmin doEditDelegationSettings
 * action in its add mode. exec fills the fixed request fields, and ZxDefaultParser then adds the
 * command-line values described by getSchema to the same JSON object. The request goes through the
 * executor found up the parent chain to the configured host. The formatted reply is printed and
 * then passed to the progress monitor.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.admin.papi.DoEditDelegationSettingsHandler;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoAddDelegationSettings extends ZxAdminCommand
{

    /**
     * Default constructor
     *
     * @param parent
     *            the parent command
     */
    public DoAddDelegationSettings(final ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema()
    {
        // account and domain are mandatory, so getMandatoryParametersCount returns 2. The optional
        // flags default to false and adminQuota defaults to -1, so an add with only account and
        // domain grants neither mail viewing nor feature editing. According to the usage text, a
        // quota of -1 means no right to grant quotas and 0 means unlimited.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("account", "account", true, String.class),
                new ZxCLIParameter("domain", "domain", true, String.class),
                new ZxCLIParameter("viewMail", "viewMail", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("editFeatures", "editFeatures", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("adminQuota", "adminQuota", false, String.class).setDefaultValue("-1")};
        return schema;
    }

    @Override
    public int exec(final String[] args) throws Exception
    {
        JSONObject jObj = new JSONObject();
        jObj.put("module", "ZxAdmin");
        jObj.put("action", "doEditDelegationSettings");
        // Add and modify send the same action, and only this mode value tells them apart.
        jObj.put("mode", DoEditDelegationSettingsHandler.Mode.ZxDoAddDelegationSettings);
        jObj.put("message", true);
        // The request IP is always sent as the loopback address, whatever host the request goes
        // to.
        jObj.put("requestIp","127.0.0.1");
        ZxDefaultParser parser = new ZxDefaultParser(getSchema());
        // None of the schema keys clash with the fixed fields set above, so parsing adds to the
        // object without reusing those names.
        parser.applySchema(jObj, args);

        JSONObject info = getCommandExecutor().doRequest(jObj, getHost());
        // Unlike the base exec, this uses a new ZxResponseFormatter instead of getFormatter(). It
        // also never prints syntax help when a parameter value is rejected.
        System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        // The module name is fixed as ZxAdmin here rather than read through getModuleName.
        monitor.monitorProgress("ZxAdmin", info);

        return 0;
    }

    @Override
    public String getCommandName()
    {
        return "doAddDelegationSettings";
    }

    @Override
    public String getDescription()
    {
        return "Adds a delegation privilege for a user on a domain";
    }

    @Override
    public String getUsageExample()
    {
        return "\n" +
                "zxsuite admin doAddDelegationSettings john@example.com example.com viewMail true adminQuota -1\n" +
                "Adds John as delegated administrator of domain example.com, with the right to view user mail on such domain and\n" +
                "no right to grand quotas to users.\n\n" +
                "zxsuite admin doAddDelegationSettings john@example.com example.com adminQuota 0\n" +
                "Adds John as delegated administrator of domain example.com, with the right to assign unlimited quotas to users.\n"+
                "\n" +
                "zxsuite admin doAddDelegationSettings john@example.com example.com adminQuota 10gb\n" +
                "Adds John as delegated administrator of domain example.com, with the right to assign quotas up to 10gb to each user."+
                "\n\n";
    }

}
