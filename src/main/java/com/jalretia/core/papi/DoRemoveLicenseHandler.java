/*
 * Deletes the installed license and restores the default one. The client must send iamsure=true to
 * confirm the removal. The reply carries a fixed success message. When PackageVendor reports a
 * non-Zimbra package, the reply also includes the expiry status of the license that is active
 * afterwards.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.MissingConfirmationParameterError;
import com.jalretia.lib.Error.MissingParameterError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseStore;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.utils.PackageVendor;

public class DoRemoveLicenseHandler extends ZEPAPIHandler {
    private final LicenseManager mLicenseManager;
    private final PackageVendor mPackageVendor;

    @Inject
    public DoRemoveLicenseHandler(
            LicenseManager licenseManager,
            PackageVendor packageVendor
    ) {
        mLicenseManager = licenseManager;
        mPackageVendor = packageVendor;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        boolean sure;
        try
        {
            // A missing iamsure key is reported as MissingParameterError. A present but false
            // value gets a separate MissingConfirmationParameterError, so the client can tell the
            // two cases apart.
            sure = context.getBoolean("iamsure");
        }
        catch (KeyNotFoundError err)
        {
            return encodeError(new MissingParameterError("iamsure"));
        }
        if (!sure) {
            return encodeError(new MissingConfirmationParameterError("iamsure"));
        }

        License license = mLicenseManager.getLicense();
        // The license is deleted through a new LicenseStore before restoreDefaultLicense runs.
        license.deleteLicense(new LicenseStore());
        mLicenseManager.restoreDefaultLicense();
        String message = "License has been successfully removed.";
        ZEPAPIResponse resp = new ZEPAPIResponse();
        if(!mPackageVendor.isZimbraVersion()) {
            // This reads the license again after the restore, so the expiry data describes the
            // license now in effect and not the deleted one.
            TrialLicense trialLicense = (TrialLicense) mLicenseManager.getLicense();
            JSONObject trialData = new JSONObject();
            trialData.put("expired", trialLicense.isExpired());
            trialData.put("daysToExpiration", trialLicense.getDaysToExpiration());
            resp.setResponse(trialData);
        }
        resp.setMessage(message);
        return resp.setOk();
    }

    @Override
    public boolean needsModuleEnabled() { return false; }
}
