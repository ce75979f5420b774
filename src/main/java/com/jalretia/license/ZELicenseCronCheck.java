/*
 * Scheduled job that refreshes the license's account count and then runs the license checks
 * through LicenseManager. Any Throwable is caught and logged as a warning, so a failure never
 * propagates to the scheduler.
 */
package com.jalretia.license;

import com.jalretia.lib.CronOperation;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ModuleName;

import org.openzal.zal.Utils;

public class ZELicenseCronCheck implements CronOperation {
    private final LicenseManager mLicenseManager;
    private final String mCronString;
    /**
     * Null until the scheduler assigns an id through setId.
     */
    private String mId = null;

    public ZELicenseCronCheck(LicenseManager licenseManager,
                              String cronString) {
        mLicenseManager = licenseManager;
        mCronString = cronString;
    }

    @Override
    public ModuleName getModule() {
        return ModuleName.CORE;
    }

    @Override
    public String getName() {
        return "LicenseCheck";
    }

    @Override
    public String getCronString() {
        return mCronString;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public void run() {
        try {
            // Runs before licenseChecks, so the license holds a fresh account count when it is
            // checked.
            mLicenseManager.getLicense().updateAccountCount();
            mLicenseManager.licenseChecks(true);
        } catch (Throwable ex) {
            ZELog.core.warn("Unable to send license notification: " + Utils.exceptionToString(ex));
        }
    }
}
