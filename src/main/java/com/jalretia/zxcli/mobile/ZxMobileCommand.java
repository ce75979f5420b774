package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

/**
 * Abstract class with the implementation of a command's
 * behavior for the mobile module
 *
 */
public abstract class ZxMobileCommand extends ZxCommand {

    public ZxMobileCommand(ZxCommand parent) {
        super(parent);
    }

    public ZxMobileCommand(ZxCommand parent, ZxFormatter responseFormatter) {
        super(parent, responseFormatter);
    }

    /**
     * Every subclass reports ZxMobile unless it overrides this. The provisioning commands override
     * it with the same string.
     */
    @Override
    public String getModuleName() {
        return "ZxMobile";
    }


}
