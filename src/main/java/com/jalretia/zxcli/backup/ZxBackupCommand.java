/*
 * Abstract base for the backup commands: both constructors forward to ZxCommand, and getModuleName
 * returns ZxBackup for subclasses that do not override it.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public abstract class ZxBackupCommand extends ZxCommand {

    public ZxBackupCommand(ZxCommand parent) {
        super(parent);
    }

    public ZxBackupCommand(ZxCommand parent, ZxFormatter responseFormatter) {
        super(parent, responseFormatter);
    }

    @Override
    public String getModuleName() {
        return "ZxBackup";
    }
}
