/*
 * Exports monthly quota usage history by sending a ZxAdmin doExportQuotaHistory request built from
 * the command-line arguments, then printing the formatted reply. Unlike the other admin actions in
 * this package, it does not pass the reply to a progress monitor.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

public class DoExportQuotaHistory extends ZxAdminCommand
{

    /**
     * Default constructor
     *
     * @param parent
     *            the parent command
     */
    public DoExportQuotaHistory(final ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema()
    {
        // Three parameters are mandatory: data type, output and file path. In several entries the
        // first and second constructor arguments differ (data_type and dataType, filterByName and
        // name, fieldName and what), so check both when renaming. The setExample texts list the
        // allowed choices separated by pipes.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("data_type", "dataType", true, String.class)
                    .setExample("users|domains"),
                new ZxCLIParameter("output", "output", true, String.class)
                    .setExample("json|csv"),
                new ZxCLIParameter("file_path", "filePath", true, String.class),
                new ZxCLIParameter("month", "month", false, String.class)
                    .setExample("99/9999"),
                new ZxCLIParameter("filterByName", "name", false, String.class)
                    .setExample("admin@example.com|example.com"),
                new ZxCLIParameter("fieldName", "what", false, String.class)
                    .setExample("totAccountsOnDomain|totUsedSpaceOnDomain|systemResourcesOnDomain|calendarResourcesOnDomain|totAccountsWithUnlimitedSpace|totAvailableSpaceOnDomain|totUsedSpaceOnDomainByUnlimitedUsers|maxAccountsOnDomain|spaceUsedAccounts")
        };
        return schema;
    }

    @Override
    public int exec(final String[] args) throws Exception
    {
        JSONObject jObj = new JSONObject();
        jObj.put("module", "ZxAdmin");
        jObj.put("action", "doExportQuotaHistory");
        ZxDefaultParser parser = new ZxDefaultParser(getSchema());
        parser.applySchema(jObj, args);

        JSONObject info = getCommandExecutor().doRequest(jObj, getHost());
        // The reply is printed with a new ZxResponseFormatter, which respects the JSON flag
        // inherited from the parent.
        String out = new ZxResponseFormatter().format(info, isJSONOutput());
        System.out.println(out);

        // 0 is returned even when the reply reports a failure, so the outcome appears only in the
        // printed text.
        return 0;
    }

    @Override
    public String getCommandName()
    {
        return "doExportQuotaHistory";
    }

    @Override
    public String getDescription()
    {
        return "Export multiple monthly quota usage information both in text and json form";
    }

}
