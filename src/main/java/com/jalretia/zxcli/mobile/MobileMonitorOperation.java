/*
 * Reuses the shared MonitorOperation command for the mobile module and overrides only the module
 * name, which it reports as ZxMobile.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.MonitorOperation;

class MobileMonitorOperation extends MonitorOperation {

    public MobileMonitorOperation(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getModuleName() {
        return "ZxMobile";
    }

}
