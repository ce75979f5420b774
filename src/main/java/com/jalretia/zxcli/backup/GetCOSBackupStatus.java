/*
 * Shows the backup status of classes of service by sending a getCOSBackupStatus request, printing
 * the formatted reply and then handing it to the progress monitor.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class GetCOSBackupStatus extends ZxBackupCommand {
    public GetCOSBackupStatus(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        ZxCLIParameter[] schema = {
            new ZxCLIParameter("cos_name", "COSName", false, String.class)
                    .setDefaultValue("all")
        };
        return schema;
    }

    @Override
    public String getUsageExample() {
        return "zxsuite backup getCOSBackupStatus" +
                "\n" +
                "Shows all the classes of service and their ZxBackup status";
    }

    @Override
    public String getDescription() {
        return "Displays the backup status of all COS";
    }

    @Override
    public int exec(String[] args) throws Exception {
        JSONObject request = new JSONObject();
        request.put("module", "ZxBackup");
        request.put("action", "getCOSBackupStatus");
        // COSName is seeded with "all" before parsing, the same as the schema default. The request
        // therefore names all classes of service unless a cos_name value is parsed over it.
        request.put("COSName", "all");

        new ZxDefaultParser(getSchema()).applySchema(request, args);

        JSONObject info = getCommandExecutor().doRequest(request, getHost());

        String out = new ZxResponseFormatter().format(info, isJSONOutput());
        System.out.println(out);

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxBackup", info);
        // Every reply that reaches this point yields exit code 0. A failure shows up only in the
        // printed output.
        return 0;
    }

    @Override
    public String getCommandName() {
        return "getCOSBackupStatus";
    }
}
