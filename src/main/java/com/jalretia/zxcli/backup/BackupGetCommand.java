/*
 * Reuses the shared GetCommand and changes only getModuleName, so the command targets the ZxBackup
 * module.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.GetCommand;

class BackupGetCommand extends GetCommand {

    public BackupGetCommand(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getModuleName() {
        return "ZxBackup";
    }
}
