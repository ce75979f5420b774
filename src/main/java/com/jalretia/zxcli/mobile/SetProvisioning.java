/*
 * Declares the setProvisioning subcommand, which writes one mobile provisioning attribute for an
 * account or cos target and leaves execution to inherited ZxMobileCommand behaviour.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

/**
 * Sets a mobile provisioning attribute
 *
 */
public class SetProvisioning extends ZxMobileCommand {

    public SetProvisioning(ZxCommand parent) {
        super(parent);
    }

    /**
     * Returns the same ZxMobile name that the ZxMobileCommand superclass already gives.
     */
    public String getModuleName() {
        return "ZxMobile";
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // This matches GetProvisioning's schema except that key is required and a value is added.
        // In the usage example all four are given in this order: target type, target, key, value.
        ZxCLIParameter[] schema={
                new ZxCLIParameter("target_type", "targetType", true, ZxMultipleChoice.class)
                        .setExample("account|cos"),
                new ZxCLIParameter("target", "target", true, String.class),
                new ZxCLIParameter("key", "key", true,  String.class),
                new ZxCLIParameter("value", "value", true,  String.class)    };
        return schema;
    }

    @Override
    public String getDescription() {
        return "Sets a mobile provisioning attribute";
    }

    @Override
    public String getCommandName() {
        return "setProvisioning";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile setProvisioning account john@example.com AllowDesktopSync true\n"
                        + "Sets value true to property AllowDesktopSync for John's account";
    }
}
