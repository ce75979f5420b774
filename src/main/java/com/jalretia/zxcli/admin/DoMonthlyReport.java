/*
 * Generates a report of admin activity for a month by sending a ZxAdmin doMonthlyReport request
 * with the message flag set and the parsed month, force and notify options. The formatted reply is
 * printed, and the progress monitor then follows the operation. getCommandOperationName gives this
 * command a non-null operation name in place of the base null.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.ModuleName;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DoMonthlyReport extends ZxAdminCommand
{

    /**
     * Default constructor
     *
     * @param parent the parent command
     */
    public DoMonthlyReport(final ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema()
    {
        // month defaults to the literal "previousMonth". The usage text says a current-month value
        // gives a partial report that is not saved. force defaults to false, and the usage text
        // says it must be true to overwrite an existing report file. notify_admins is paired with
        // the name notify.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("month", "month", false, String.class)
                    .setExample("mm/yyyy | previousMonth")
                    .setDefaultValue("previousMonth"),
                new ZxCLIParameter("force", "force", false, Boolean.class).setDefaultValue("false"),
                new ZxCLIParameter("notify_admins", "notify", false, Boolean.class).setDefaultValue("false")};
        return schema;
    }

    @Override
    public String getCommandOperationName()
    {
        // Overrides the base null so this command has an operation name.
        return "DoMonthlyReportOperation";
    }

    @Override
    public int exec(final String[] args) throws Exception
    {
        JSONObject jObj = new JSONObject();
        jObj.put("module", "ZxAdmin");
        jObj.put("action", "doMonthlyReport");
        jObj.put("message", true);
        ZxDefaultParser parser = new ZxDefaultParser(getSchema());
        parser.applySchema(jObj, args);

        JSONObject info = getCommandExecutor().doRequest(jObj, getHost());
        System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxAdmin", info);
        // The exit code is 0 even when the reply reports an error.
        return 0;
    }

    @Override
    public String getCommandName()
    {
        return "doMonthlyReport";
    }

    @Override
    public String getDescription()
    {
        return "Generate a report of admin activity in the specified month";
    }

    @Override
    public String getUsageExample()
    {
        // The second example is rebuilt from the current date each time this text is requested.
        // MM/yyyy pads the month to two digits, so the month part reads 07 for the seventh month.
        return "" +
                "zxsuite admin doMonthlyReport\n" +
                "Generates the monthly report for the previous month and saves it in the current"+ ModuleName.ADMIN.getCommercialName() + " log path\n\n" +
                "zxsuite admin doMonthlyReport month " + new SimpleDateFormat("MM/yyyy").format(new Date()) + "\n" +
                "Generates a PARTIAL monthly report for the current month, without saving it to disk.\n" +
                "\n" +
                "** NOTE**\n" +
                "\n" +
                "This command is automatically executed once a month to generate a file containing the report for the\n" +
                "previous month. To overwrite an existing report file, set the 'force' parameter to true.\n" +
                "If you just want to display an existing report, use the zxsuite admin getMonthlyReport instead.";
    }

}
