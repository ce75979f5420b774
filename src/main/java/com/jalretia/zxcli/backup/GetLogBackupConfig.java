/*
 * Declares the getLogBackupConfig command, which shows log backup policies. It defines only its
 * name and help text, so parameters and execution come from ZxCommand's defaults.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCommand;

public class GetLogBackupConfig extends ZxBackupCommand {
    public GetLogBackupConfig(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getUsageExample() {
        return "zxsuite backup getLogBackupConfig" +
                "\n" +
                "Shows the log backup policies";
    }

    @Override
    public String getDescription() {
        return "Shows the log backup policies.";
    }

    @Override
    public String getCommandName() {
        return "getLogBackupConfig";
    }
}
