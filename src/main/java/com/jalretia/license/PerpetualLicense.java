/*
 * Represents a license that never expires: isStarted is always true, isOlderThan always false, and
 * the JSON dump reports expired as false. Paid modules become usable only after the start date,
 * and only while the current account count fits each module's quantity. The maintenance end date
 * never disables modules. Once it has passed, it raises an anomaly, alongside the
 * undersized-quantity and blacklist anomalies.
 */
package com.jalretia.license;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.anomaly.AnomalyCriticalBlacklisted;
import com.jalretia.license.anomaly.AnomalyOutOfMaintenancePeriod;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.LicenseNotificationList;
import com.jalretia.license.licenses.UploadedLicense;
import com.jalretia.utils.GlobalAccountCount;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Collection;

import org.openzal.zal.lib.Clock;

public class PerpetualLicense extends UploadedLicense {
    private final Calendar mMaintenanceEnd;

    public PerpetualLicense(boolean isPaid, GlobalAccountCount globalAccountCount, long orderId, Calendar startDate, String company, String reseller, String customer, String storeEmail, String paymentEmail, Clock clock, Collection<LicenseModule> modules, String licenseText, RawLicense rawLicense,Calendar maintenanceEnd) throws InvalidParameterException {
        super(isPaid, globalAccountCount, orderId, startDate, company, reseller, customer, storeEmail, paymentEmail,clock, modules, licenseText, rawLicense);
        this.mMaintenanceEnd = maintenanceEnd;
    }

    @Override
    public String getLicenseTypeName(){
        return "Perpetual v2";
    }

    /**
     * Free modules are licensed unconditionally, even before the start date. Otherwise the start
     * time must have passed and the live count from mGlobalAccountCount must fit the module's
     * quantity.
     */
    @Override
    public boolean isModuleLicensed(String module) {
        LicenseModule licenseModule = getModule(module);
        if (licenseModule.isFreeModule) {
            return true;
        }

        if (!this.isAfterStartTime()) {
            return false;
        }

        return licenseModule.quantity.areUsersLicensed(mGlobalAccountCount.get());
    }

    public boolean isAfterStartTime(){
        // The comparison is strict: at exactly the start millisecond the license is not yet
        // active.
        return mClock.now() > mStartDate.getTimeInMillis();
    }

    private boolean checkJalretiaWithinMaintenance(){
        // The comparison is strict: at exactly the end millisecond maintenance is already over, so
        // getAnomalyList adds AnomalyOutOfMaintenancePeriod.
        return mClock.now() < mMaintenanceEnd.getTimeInMillis();
    }

    /**
     * A module counts as present when its quantity admits at least one user; neither the start
     * date nor the free flag is consulted.
     */
    @Override
    public boolean isModulePresent(String module) {
        LicenseModule licenseModule = getModule(module);
        return licenseModule.quantity.areUsersLicensed(1);
    }

    @Override
    public boolean isStarted() {
        return true;
    }
    
    @Override
    public LicenseAnomalyList getAnomalyList(Blacklist blacklist, long globalAccountNumber){
        final LicenseAnomalyList anomalies  = new LicenseAnomalyList();
        // Only these three modules are checked for being undersized. They are checked against the
        // globalAccountNumber argument, not the live count used by isModuleLicensed.
        final String[] modulesToEvaluate = {"ZxBackup","ZxMobile","ZxAdmin"};
        for (String moduleSearched : modulesToEvaluate) {
            final LicenseModule licenseModule = this.getModule(moduleSearched);
            LicenseUtils.addUndersizedAnomalyIfNecessary(anomalies, licenseModule.quantity, globalAccountNumber);
        }

        if(!this.checkJalretiaWithinMaintenance()){
            anomalies.add(new AnomalyOutOfMaintenancePeriod());
        }

        if(blacklist.contains(mOrderId)){
            anomalies.add(new AnomalyCriticalBlacklisted());
        }

        return anomalies;
    }

    @Override
    public boolean isOlderThan(Calendar date) {
        return false;
    }

    /**
     * Always returns an empty list, so no differences are reported against another license.
     */
    @Override
    public LicenseNotificationList compareWith(License license) {
        LicenseNotificationList notifications = new LicenseNotificationList();
        return notifications;
    }

    @Override
    public void dumpSpecificLicenseInfoToJSON(JSONObject json) {
        json.put("dateStart", Long.valueOf(mStartDate.getTimeInMillis()));
        json.put("maintenanceEnd",Long.valueOf(mMaintenanceEnd.getTimeInMillis()));
        json.put("expired",Boolean.valueOf(false));
    }

    @Override
    public void dumpDatesToCheckUpdateJSON(JSONObject json) {
        // Only the start date is sent for update checks; the maintenance end is left out.
        json.put("dateStart",Long.valueOf(mStartDate.getTimeInMillis()));
    }

    @Override
    public void postCheckUpdate(JSONObject response){
        //Nothing to do for us in this case
    }
}
