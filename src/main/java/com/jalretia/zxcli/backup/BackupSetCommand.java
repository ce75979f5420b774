/*
 * Reuses the shared SetCommand and changes only getModuleName, so the command targets the ZxBackup
 * module.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.SetCommand;

class BackupSetCommand extends SetCommand {
    public BackupSetCommand(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getModuleName() {
        return "ZxBackup";
    }
}
