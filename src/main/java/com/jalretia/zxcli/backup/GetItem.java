/*
 * Fetches one backed-up item of an account with a getItem request and prints it in readable form.
 * exec handles the date argument itself when its value is the keyword all or last. It then lets
 * ZxGetItemParser map the account, item id and other schema parameters into the request. A blob in
 * the reply is split off so that the formatted reply and the raw blob print separately, and the
 * reply then goes to the progress monitor.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxAccount;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxGetItemParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.Date;

@SuppressWarnings({"StringBufferReplaceableByString"})
public class GetItem extends ZxBackupCommand {
    public GetItem(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("account", "account", true, ZxAccount.class),
                new ZxCLIParameter("item", "itemId", true, Integer.class),
                new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class)
                        .setDefaultValue(""),
                new ZxCLIParameter("dump_blob", "dumpBlob", false, Boolean.class)
                        .setDefaultValue("false"),
                new ZxCLIParameter("date", "date", false, Date.class)
                        .setDefaultValue("last")
                        .setExample("dd/mm/yyyy hh:mm:ss|all")
        };
        return schema;
    }

    @Override
    public String getUsageExample() {
        StringBuilder sb = new StringBuilder();
        sb.append("zxsuite backup getitem a7300a00-56ec-46c3-9773-c6ef7c4f3636 1");
        sb.append("\n");
        sb.append("Shows item with id = 1 belonging to account a7300a00-56ec-46c3-9773-c6ef7c4f3636");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return "Display an item in a human-readable format.";
    }

    @Override
    public int exec(String[] args) throws Exception {
        JSONObject request = new JSONObject();
        request.put("module", "ZxBackup");
        request.put("action", "getItem");

        // The schema types date as Date, so the keywords all and last are put into the request
        // here and removed from args before parsing. A repeated or valueless date token prints an
        // error and still returns 0.
        if(ZEArrayUtils.contains(args, "date")) {
            if(ZEArrayUtils.lastIndexOf(args, "date") != ZEArrayUtils.firstIndexOf(args,"date")) {
                System.out.println("Error: date parameter specified twice.");
                return 0;
            }

            int valueIndex = ZEArrayUtils.lastIndexOf(args, "date") + 1;
            // valueIndex reaches args.length when date is the last token. For example, [acct, 1,
            // date] gives index 3 against a last index of 2, which is the no-value case.
            if(args.length - 1 < valueIndex) {
                System.out.println("Error: date parameter with no value.");
                return 0;
            }

            String dateValue = args[valueIndex];
            // Any other value, such as a dd/mm/yyyy timestamp, stays in args and is left to
            // ZxGetItemParser.
            if(dateValue.equalsIgnoreCase("all") || dateValue.equalsIgnoreCase("last")) {
                request.put("date", dateValue);
                args = ZEArrayUtils.removeFromArray(args, "date");
                args = ZEArrayUtils.removeFromArray(args, dateValue);
            }
        }

        new ZxGetItemParser(getSchema()).applySchema(request, args);

        JSONObject info = getCommandExecutor().doRequest(request, getHost());
        String blob = null;

        // The reply must carry a response object. Its blob is taken out before formatting so it is
        // kept out of the formatted output, then printed verbatim under a "Blob:" header.
        if(info.getJSONObject("response").containsKey("blob")){
            blob = info.getJSONObject("response").getString("blob");
            info.getJSONObject("response").remove("blob");
        }

        String out = new ZxResponseFormatter().format(info, isJSONOutput());
        System.out.println(out);

        if(blob != null) {
            System.out.println("Blob:\n\n" + blob);
        }

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxBackup", info);
        return 0;
    }

    @Override
    public String getCommandName() {
        return "getItem";
    }
}
