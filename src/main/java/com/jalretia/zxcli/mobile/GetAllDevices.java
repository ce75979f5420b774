/*
 * Declares the getAllDevices subcommand, which can only be built under a MobileCommand and is
 * given a ZxMobileDevicesFormatter for its output.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxMobileDevicesFormatter;

public class GetAllDevices extends ZxCommand {

    public GetAllDevices(MobileCommand mobileCommand,
            ZxMobileDevicesFormatter zxMobileDevicesFormatter) {
        super(mobileCommand, zxMobileDevicesFormatter);
    }

    /**
     * The class extends ZxCommand directly instead of ZxMobileCommand, so it has to supply the
     * ZxMobile module name itself.
     */
    @Override
    public String getModuleName() {
        return "ZxMobile";
    }

    @Override
    public String getCommandName() {
        return "getAllDevices";
    }

    @Override
    public String getDescription() {
        return "Get all mobile devices";
    }
}
