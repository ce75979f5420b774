/*
 * Reboots the extension through ZalExtensionController, but only when the controller reports that
 * it may control the extension. Otherwise it throws instead of returning an error response. The
 * command is marked as unavailable to delegated admins.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.BetaUpdateModeNotEnabled;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

import org.openzal.zal.extension.ZalExtensionController;

public class DoRebootJalretiaHandler extends ZEPAPIHandler
{
    private final ZalExtensionController mZalExtensionController;

    @Inject
    public DoRebootJalretiaHandler(
            ZalExtensionController zalExtensionController
    )
    {
        mZalExtensionController = zalExtensionController;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        // This check must come before reboot(). A BetaUpdateModeNotEnabled is thrown out of handle
        // rather than encoded with encodeError, so the caller sees the exception.
        if(!mZalExtensionController.canControlExtension()){
            throw new BetaUpdateModeNotEnabled();
        }
        mZalExtensionController.reboot();
        // The OK response is built only after reboot() returns.
        ZEPAPIResponse resp = new ZEPAPIResponse();
        return resp.setOk();
    }

    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext context)
    {
        return false;
    }

    @Override
    public boolean needsModuleEnabled()
    {
        return false;
    }
}
