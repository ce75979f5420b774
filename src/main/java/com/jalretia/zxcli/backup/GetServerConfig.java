/*
 * Shows backed-up server and global configuration, either from a local backup file or from the
 * host through a getServerConfig request. exec parses all arguments first, then branches on type,
 * file and date. A standard file is rendered locally by ZimbraConfigsFormatter, and a standard
 * date is sent to the host with its single returned config rendered the same way. Any other type
 * sends the request and prints a manual-restore warning and the ZxResponseFormatter output; with a
 * null date, syntax help is printed instead.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.ZimbraConfigsFormatter;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.JsonUtils;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.CliDateFormat;
import com.jalretia.zxcli.utils.ZxCLIUtils;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.io.File;

@SuppressWarnings({"StringBufferReplaceableByString"})
public class GetServerConfig extends ZxBackupCommand {
    public GetServerConfig(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // Only type is required. date has no default here, so exec falls back to last itself,
        // while query, verbose and colors default to strings that exec converts.
        ZxCLIParameter[] schema = {
                new ZxCLIParameter("type", "type", true, ZxMultipleChoice.class)
                        .setExample("standard|customizations"),
                new ZxCLIParameter("date", "date", false, String.class)
                        .setExample("\"dd/MM/yyyy HH:mm:ss\"|\"last\"|\"all\""),
                new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class)
                        .setDefaultValue(""),
                new ZxCLIParameter("file", "file", false, String.class)
                        .setExample("Path to backup file"),
                new ZxCLIParameter("query", "query", false, String.class)
                        .setExample("type/id/key")
                        .setDefaultValue(""),
                new ZxCLIParameter("verbose", "verbose", false, String.class)
                        .setDefaultValue("false"),
                new ZxCLIParameter("colors", "colors", false, String.class)
                        .setDefaultValue("false")
        };

        return schema;
    }

    @Override
    public String getUsageExample() {
        StringBuilder sb = new StringBuilder();
        sb.append("zxsuite backup getserverconfig standard date last\n");
        sb.append(" Display a summary of the latest backup data for Server and Global configuration.\n");
        sb.append("zxsuite backup getserverconfig standard date last query /\n");
        sb.append(" Display the latest backed up server and global configuration settings.\n");
        sb.append("zxsuite backup getserverconfig standard file /path/to/backup/file\n");
        sb.append(" Display the contents of a backup file instead of the current server backup.\n");
        sb.append("zxsuite backup getserverconfig standard date last query zimlets/com_zimbra_ymemoticons colors true verbose true\n");
        sb.append(" Displays all settings for the com_zimbra_ymemoticons zimlet, using colored output and high verbosity. ");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return "Provides a list of stored server configs";
    }

    @Override
    public int exec(String[] args) throws Exception {
        JSONObject request = new JSONObject();

        new ZxDefaultParser(getSchema()).applySchema(request, args);

        // typeStandard is an exact, case-sensitive match on "standard"; every other type value
        // takes the non-standard branch.
        boolean typeStandard = request.getString("type").equals("standard");

        String dateStr = request.optString("date", "last");
        String date;

        request.put("module", "ZxBackup");
        request.put("action", "getServerConfig");
        String out;

        int width = this.getWidth();
        // Boolean.valueOf yields true only for "true" in any letter case, so "colors yes" is read
        // as false.
        Boolean verbose = Boolean.valueOf(request.getString("verbose"));
        Boolean colors = Boolean.valueOf(request.getString("colors"));
        String query = request.getString("query");
        String backupConfigPath = request.getString("file");

        // For standard type, a non-empty file takes precedence over date and never contacts the
        // host. A missing or unreadable file prints a message and returns 1, the only non-zero
        // exit of exec.
        if (typeStandard && backupConfigPath != null && !backupConfigPath.equals("")) {
            File backupConfig = new File(backupConfigPath);

            if (!backupConfig.exists() || !backupConfig.canRead()) {
                System.out.println("Cannot find backup file: " + backupConfigPath);
                return 1;
            }

            JSONObject config = JsonUtils.readJSONObject(backupConfig);
            // Attribute definitions come from the fixed path
            // /opt/zimbra/conf/attrs/zimbra-attrs.xml. The null is in the position where the date
            // branch passes the config's backup date.
            ZimbraConfigsFormatter configsFormatter = new ZimbraConfigsFormatter(config, "/opt/zimbra/conf/attrs/zimbra-attrs.xml", query, width, colors, verbose, null, isJSONOutput());
            out = configsFormatter.print();
        } else if (dateStr != null && typeStandard) {
            // A concrete date is converted to epoch milliseconds by CliDateFormat and sent as a
            // decimal string. "last" and "all" pass through unchanged in any letter case.
            if (!dateStr.equalsIgnoreCase("last") && !dateStr.equalsIgnoreCase("all")) {
                CliDateFormat format = new CliDateFormat();
                date = String.valueOf(format.getTimeInMillis(dateStr));
                dateStr = date;
            }

            request.put("date", dateStr);

            JSONObject info = getCommandExecutor().doRequest(request, getHost());

            StringBuilder sb = new StringBuilder();

            if (!dateStr.equalsIgnoreCase("all")) {
                JSONArray configs = info.getJSONObject("response").getJSONArray("configs");
                // A config is rendered only when exactly one comes back; zero or several print
                // "Nothing found". The config's date field is parsed as a Long for the formatter.
                if (configs.length() == 1) {
                    ZimbraConfigsFormatter configsFormatter = new ZimbraConfigsFormatter(configs.getJSONObject(0).getJSONObject("content"), "/opt/zimbra/conf/attrs/zimbra-attrs.xml", query, width, colors, verbose, Long.valueOf(info.getJSONObject("response").getJSONArray("configs").getJSONObject(0).getString("date")), isJSONOutput());
                    sb.append(configsFormatter.print());

                    // With no query, the output ends with hints rebuilt from the user's own
                    // arguments. For example, [standard, date, last] yields "zxsuite backup
                    // getServerConfig standard date last query /".
                    if (query == null || query.length() == 0) {
                        String command = "zxsuite backup getServerConfig";
                        StringBuilder help = new StringBuilder();

                        for (String arg : args) {
                            command = command + " " + arg;
                        }

                        help.append("\n\nTo display all backed up configurations run:\n");
                        help.append(command);
                        help.append(" query /");
                        help.append("\n\nTo display any particular backed up configuration run:\n");
                        help.append(command);
                        help.append(" query /type[/id][/key]");
                        sb.append(help.toString());
                    }
                } else {
                    sb.append("Nothing found");
                }

                out = sb.toString();
            } else {
                // For all, the whole reply goes to the generic formatter rather than
                // ZimbraConfigsFormatter.
                out = (new ZxResponseFormatter()).format(info, isJSONOutput());
            }
        } else if (!typeStandard && dateStr != null) {
            // The warning is printed before the request, and the date value is sent without
            // millisecond conversion. The reply's date key is resolved for display, and only this
            // branch runs the progress monitor.
            System.out.println("ATTENTION: These files contain the directories {zimbraHome}/conf/ and {zimbraHome}/postfix/conf/ compressed into a single archive.");
            System.out.println("           Restore can only be performed manually. Do it only if you know what you're doing.\n");
            String[] datekeyList = new String[]{"date"};
            JSONObject info = this.getCommandExecutor().doRequest(request, this.getHost());
            ZxCLIUtils.resolveDates(info, datekeyList, this.isJSONOutput());
            out = (new ZxResponseFormatter()).format(info, this.isJSONOutput());
            ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
            monitor.monitorProgress("ZxBackup", info);
        } else {
            // Reached only when dateStr is null, in which case the command prints its syntax line
            // and help text.
            StringBuilder sb = new StringBuilder();
            ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
            ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);
            sb.append("Syntax:");
            sb.append("\n   ").append(synGen.getSyntax());
            sb.append("\n").append(helpGen.getHelp());
            out = sb.toString();
        }

        System.out.println(out);

        return 0;
    }

    @Override
    public String getCommandName() {
        return "getServerConfig";
    }
}
