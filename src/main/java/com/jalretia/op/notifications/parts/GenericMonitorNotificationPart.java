/*
 * Writes a line with the command-line call that monitors this operation by its id. The command
 * depends on the license-mode setting: one value selects a fixed migration command; otherwise the
 * module's command-line name is looked up in a static table.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationInfo;

import java.util.HashMap;
import java.util.Map;

public class GenericMonitorNotificationPart implements BodyNotificationPart
{
    private final OperationInfo mOperationInfo;
    /**
     * Static table from module to its command-line name, filled once when the class loads.
     */
    private static final Map<ModuleName, String> MODULE_CLI_NAMES = new HashMap<>();

    static {
        MODULE_CLI_NAMES.put(ModuleName.ADMIN, "admin");
        MODULE_CLI_NAMES.put(ModuleName.BACKUP, "backup");
        MODULE_CLI_NAMES.put(ModuleName.CHAT, "chat");
        MODULE_CLI_NAMES.put(ModuleName.MOBILE, "mobile");
        MODULE_CLI_NAMES.put(ModuleName.CORE, "core");
        MODULE_CLI_NAMES.put(ModuleName.POWERSTORE, "powerstore");
    }

    public GenericMonitorNotificationPart(OperationInfo operationInfo)
    {
        mOperationInfo = operationInfo;
    }

    @Override
    public void appendText(StringBuilder body, SeverityLevel severity)
    {
        body.append("Monitor Command: ");
        // Only a license-mode equal to the compared value selects the migration form of the
        // command.
        if (ZEConfig.get("license-mode", "jalretia").equals("zxmig")) {
            body.append("zxmig ").append("migration");
        }
        else {
            body.append("zxsuite ").append(MODULE_CLI_NAMES.get(mOperationInfo.getModuleName()));
        }
        body
            .append(" monitor ")
            .append(mOperationInfo.getId().toString())
            .append("\n\n");
    }
}
