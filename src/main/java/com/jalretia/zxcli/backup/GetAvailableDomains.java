/*
 * Lists the domains stored in a backup by sending a getAvailableDomains request, printing the
 * reply and then passing it to the progress monitor. A bare "all" token becomes a boolean all flag
 * before ZxDefaultParser fills date and dataPath, which the schema marks as required. myFormat
 * renders the domains array as plain-text blocks; otherwise ZxResponseFormatter prints the reply.
 */
package com.jalretia.zxcli.backup;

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
public class GetAvailableDomains extends ZxBackupCommand {
    public GetAvailableDomains(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("date", "date", true, Date.class)
                        .setExample("dd/MM/yyyy HH:mm:ss|\"last\""),
                new ZxCLIParameter("backup_path", "dataPath", true, ZxPath.class)
        };
        return schema;
    }

    @Override
    public String getUsageExample() {
        StringBuilder sb = new StringBuilder();
        sb.append("zxsuite backup getavailabledomains last /opt/zimbra/backup/export");
        sb.append("\n");
        sb.append("Shows all domains in the last backup");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return "Displays all domains available for restore";
    }

    @Override
    public int exec(String[] args) throws Exception {
        JSONObject request = new JSONObject();
        request.put("module", "ZxBackup");
        request.put("action", "getAvailableDomains");

        List<String> argsList = new ArrayList<>(Arrays.asList(args));
        boolean mAllOption = false;

        // The match is on the exact token, so it is removed from a mutable copy of args before
        // parsing. A date value written as all is also taken as this flag.
        if(argsList.contains("all")){
            mAllOption = true;
            request.put("all", true);
            argsList.remove("all");
            args = argsList.toArray(new String[argsList.size()]);
        }

        new ZxDefaultParser(getSchema()).applySchema(request, args);

        JSONObject info = getCommandExecutor().doRequest(request, getHost());

        // The domain listing is used when "all" was given and the reply carries a domains array.
        if(mAllOption && info.has("domains")) {
            System.out.println(myFormat(info));
        }else {
            System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));
        }

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxBackup", info);
        return 0;
    }

    // Expects a domains array of objects carrying zimbraDomainName, zimbraDomainType,
    // zimbraMailStatus and zimbraId. The header count is the array size, so two entries print "2
    // domains found." followed by two four-line blocks, each ending in a blank line.
    protected String myFormat(JSONObject obj) throws JSONException {
        JSONArray domains = obj.getJSONArray("domains");
        String ret = domains.size() + " domains found.\n\n";

        int size = domains.size();

        for(int i = 0; i < size; i ++) {
            JSONObject d = domains.getJSONObject(i);
            ret += "Domain: " + d.getString("zimbraDomainName") + "\n";
            ret += "Domain Type: " + d.getString("zimbraDomainType") + "\n";
            ret += "Mail Status: " + d.getString("zimbraMailStatus") + "\n";
            ret += "ID: " + d.getString("zimbraId") + "\n\n";
        }

        return ret;
    }

    @Override
    public String getCommandName() {
        return "getAvailableDomains";
    }
}
