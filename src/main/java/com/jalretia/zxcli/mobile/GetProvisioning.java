/*
 * Implements getProvisioning and, unlike most commands in this package, overrides exec. The
 * command line becomes a JSON request for the ZxMobile module, which is sent to the host. The
 * reply is printed through a provisioning formatter and then passed to a progress monitor. The
 * target type is a choice of account or cos, target names the target, and the optional key narrows
 * the output to one attribute.
 */
package com.jalretia.zxcli.mobile;

import com.jalretia.datatypes.ZxMultipleChoice;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxMobileProvisioningResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

/**
 * Shows one or all mobile provisioning attribute's info
 *
 */
public class GetProvisioning extends ZxMobileCommand {

    public GetProvisioning(ZxCommand parent) {
        super(parent);
    }

    public String getModuleName() {
        return "ZxMobile";
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        ZxCLIParameter[] schema={
                new ZxCLIParameter("target_type", "targetType", true, ZxMultipleChoice.class)
                        .setExample("account|cos"),
                new ZxCLIParameter("target", "target", true, String.class),
                new ZxCLIParameter("key", "key", false,  String.class)    };
        return schema;
    }

    @Override
    public int exec(String[] args) throws Exception {
        JSONObject request = new JSONObject();
        request.put("module", getModuleName());
        request.put("action", getPAPIRequestName());
        // The parsed arguments go into the same request object that already holds module and
        // action.
        new ZxDefaultParser(getSchema()).applySchema(request, args);

        // Any failure in the request, formatting or monitoring propagates out of exec, because
        // nothing here catches it.
        JSONObject info = getCommandExecutor().doRequest(request, getHost());
        final ZxMobileProvisioningResponseFormatter formatter = new ZxMobileProvisioningResponseFormatter();
        // isJSONOutput chooses between JSON and text rendering of the same reply.
        final String out = formatter.format(info, isJSONOutput());
        System.out.println(out);

        // Monitoring starts only after the reply has been printed, so the values appear before any
        // progress output.
        new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);

        // Returns 0 whenever no exception was thrown; the content of the reply never changes the
        // exit code.
        return 0;
    }

    @Override
    public String getDescription() {
        return "Shows one or all mobile provisioning attributes values for the specified target";
    }

    @Override
    public String getCommandName() {
        return "getProvisioning";
    }

    @Override
    public String getUsageExample() {
        return "zxsuite mobile getProvisioning account john@example.com key zimbraMobilePolicyAllowDesktopSync\n"
                        + "Shows the value of the zimbraMobilePolicyAllowDesktopSync property for John's account\n"
                        + "\n"
                        + "zxsuite mobile getProvisioning account john@example.com\n"
                        + "Shows the value of all properties for John's account\n"
                        + "\n";
    }
}
