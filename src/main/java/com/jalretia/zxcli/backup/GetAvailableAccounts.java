/*
 * Lists the accounts a backup holds for restore by sending a getAvailableAccounts request to the
 * host and printing the reply. exec takes a "--all" flag out of the arguments by hand and lets
 * ZxDefaultParser fill the rest of the request from getSchema. It then prints either myFormat's
 * per-account date listing or the generic ZxResponseFormatter output. Last, it hands the reply to
 * the progress monitor.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxDomain;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"StringBufferReplaceableByString"})
public class GetAvailableAccounts extends ZxBackupCommand {
    public GetAvailableAccounts(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // Every parameter is optional. The second name of each entry is the key written into the
        // request, so backup_path ends up as dataPath. Left at their defaults, the parameters ask
        // for the last backup of all domains with system accounts hidden.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("date", "date", false, Date.class)
                        .setExample("\"dd/MM/yyyy HH:mm:ss\"|last")
                        .setDefaultValue("last"),
                new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class)
                        .setDefaultValue(""),
                new ZxCLIParameter("domains", "domainList", false, ZxDomain[].class)
                        .setDefaultValue("all"),
                new ZxCLIParameter("hide_deleted", "filterDeleteAccount", false, Boolean.class)
                        .setDefaultValue("false"),
                new ZxCLIParameter("hide_system_accounts", "skipSystemAccount", false, Boolean.class)
                        .setDefaultValue("true"),
                new ZxCLIParameter("hide_existing_accounts", "filterExistingAccount", false, Boolean.class)
                .setDefaultValue("false")
        };
        return schema;
    }

    @Override
    public String getUsageExample() {
        StringBuilder sb = new StringBuilder();
        sb.append("zxsuite backup getavailableaccounts last /opt/zimbra/backup/jalretia/ hide_deleted false");
        sb.append("\n");
        sb.append("Shows all accounts in the last backup, showing deleted accounts as well");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return "Displays all accounts available for restore";
    }

    @Override
    public int exec(String[] args) throws Exception {
        JSONObject request = new JSONObject();
        request.put("module", "ZxBackup");
        request.put("action", "getAvailableAccounts");

        // A copy is needed because Arrays.asList returns a fixed-size list whose remove would
        // throw.
        List<String> argsList = new ArrayList<>(Arrays.asList(args));
        boolean mAllOption = false;

        // "--all" is not a schema parameter, so it is removed before parsing and args is rebuilt
        // from the list. List.remove(Object) drops only the first occurrence.
        if(argsList.contains("--all")){
            request.put("all", "true");
            argsList.remove("--all");
            mAllOption = true;
            args = argsList.toArray(new String[argsList.size()]);
        }

        new ZxDefaultParser(getSchema()).applySchema(request, args);

        JSONObject info = getCommandExecutor().doRequest(request, getHost());

        // The custom listing runs only when --all was given and the reply's ok flag is true.
        // myFormat produces plain text whatever isJSONOutput() returns; every other reply goes
        // through ZxResponseFormatter.
        if(mAllOption && info.getBoolean("ok")) {
            System.out.println(myFormat(info));
        }else {
            System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
        }

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxBackup", info);
        return 0;
    }

    // Treats every top-level key except "ok" as an account name mapped to an object with
    // account_id and dates_array. Dates print as overlapping consecutive pairs, because each
    // middle date closes one line and opens the next. For example, [d1, d2, d3] gives "\t[d1]
    // [d2]\n\t[d2] [d3]\n\n". An empty dates_array leaves only the Account header line.
    protected String myFormat(JSONObject obj) throws JSONException {
        String ret = "";
        String[] keys = obj.getNames();

        for (String accountName : keys) {
            if (!accountName.equals("ok")) {
                JSONObject account_object = obj.getJSONObject(accountName);
                ret += "Account: " + accountName + " [id = " + account_object.getString("account_id") + "]" + "\n";
                JSONArray dates_array = account_object.getJSONArray("dates_array");
                int size = dates_array.size();
                for (int i = 0; i < size; i++) {
                    String date = dates_array.getString(i);
                    if (i == 0) {
                        ret += "\t[" + date + "] ";
                    } else if (i < size - 1) {
                        ret += "[" + date + "]\n" + "\t" + "[" + date + "] ";
                    } else {
                        ret += "[" + date + "]\n\n";
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public String getCommandName() {
        return "getAvailableAccounts";
    }
}
