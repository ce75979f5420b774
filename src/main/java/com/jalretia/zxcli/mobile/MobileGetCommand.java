/*
 * Adapts the shared GetCommand to the mobile module by changing only its module name to ZxMobile.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.GetCommand;

class MobileGetCommand extends GetCommand {

    public MobileGetCommand(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getModuleName() {
        return "ZxMobile";
    }

}
