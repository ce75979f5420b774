/*
 * Asks the ZxUpdate module to check for updates. In text mode it then sends a ZxCore getUpdateInfo
 * request, whose reply replaces the first one and has its lastUpdate timestamps turned into
 * readable dates. A zxchatZimletCurrentVersion of "0.0" is shown as "none". The reply is printed
 * through the response formatter and then passed to the progress monitor, which does nothing
 * unless progress was requested.
 */
package com.jalretia.zxcli.update;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.core.ZxCoreCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxCLIUtils;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoCheckUpdate extends ZxCoreCommand
{
    private final PackageVendor mPackageVendor = PackageVendor.sInstance;

    public DoCheckUpdate(ZxCommand parent)
    {
        super(parent);
    }

    @Override
    public String getDescription()
    {
        return "Ask to JalreTia update server update informations for " + mPackageVendor.getCommercialName() ;
    }

    @Override
    public String getCommandName()
    {
        return "doCheckUpdate";
    }

    @Override
    public String getUsageExample()
    {
        return "";
    }

    @Override
    public int exec(String args[]) throws Exception
    {
        JSONObject request = new JSONObject();
        // Schema arguments are applied before module and action are set, so those two keys always
        // end up with the values below, whatever the arguments held.
        new ZxDefaultParser(getSchema()).applySchema(request, args);
        request.put("module", "ZxUpdate");
        request.put("action", "doCheckUpdate");
        JSONObject info = getCommandExecutor().doRequest(request, getHost());

        if (!isJSONOutput())
        {
            // The same request object is reused, so any schema arguments parsed above are also
            // sent with getUpdateInfo.
            request.put("module", "ZxCore");
            request.put("action", "getUpdateInfo");
            info = getCommandExecutor().doRequest(request, getHost());

            // Try to convert the long lastUpdate datekey into a date string.
            String[] datekeyList = {"lastUpdate"};
            // Inside this branch isJSONOutput() is false, so resolveDates really rewrites the
            // values instead of returning at once.
            ZxCLIUtils.resolveDates(info, datekeyList,  isJSONOutput());
        }

        JSONObject response = info.getJSONObject("response");
        // An empty response skips the version rewrite; the reply is still printed below.
        if (response.length() != 0)
        {
            if (response.containsKey("zxchatZimletCurrentVersion"))
            {
                if ("0.0".equalsIgnoreCase(response.getString("zxchatZimletCurrentVersion")))
                {
                    response.put("zxchatZimletCurrentVersion", "none");
                }
            }
        }

        System.out.println(new ZxResponseFormatter().format(info, isJSONOutput()));

        ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
        monitor.monitorProgress("ZxCore", info);

        return 0;
    }
}
