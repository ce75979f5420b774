/*
 * Adapts the shared SetCommand to the mobile module by overriding only its module name, which
 * returns ZxMobile.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.SetCommand;

class MobileSetCommand extends SetCommand {

    public MobileSetCommand(ZxCommand parent) {
        super(parent);
    }

    @Override
    public String getModuleName() {
        return "ZxMobile";
    }

}
