/*
 * Adapts the shared MonitorOperation command to the backup module by returning ZxBackup as its
 * module name; it overrides nothing else.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.MonitorOperation;

class BackupMonitorOperation extends MonitorOperation {

    public BackupMonitorOperation(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getModuleName() {
        return "ZxBackup";
    }

}
