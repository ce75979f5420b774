/*
 * Declares the service that manages the active license: its lifecycle, forced renewal, loading and
 * activating licenses of several kinds, license checks, and comparing a candidate license with the
 * current one.
 */
package com.jalretia.license;

import com.jalretia.lib.switches.Service;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.LicenseNotificationList;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public interface LicenseManager extends Service
{
  /**
   * Milliseconds per day: 24 * 60 * 60 * 1000 = 86400000.
   */
  static final long MILLIS_IN_DAY = 86400000;

  void start();
  void stop();

  void forceLicenseRenewal();
  /**
   * Unlike forceLicenseRenewal, declares License.LicenseRenewError.
   */
  void forceLicenseRenewalSync() throws License.LicenseRenewError;

  void addBlacklistIds( Collection<Long> invalidIds );

  License getLicense();

  void loadTrialLicense();
  void updateTrialLicense(long trialDuration);
  void loadZxMigLicense();
  void activateNewLicense( License newLicense );
  void acticateVolatileLicense( License newLicense );
  void activateSavedLicense();
  void licenseChecks( boolean isWeekly );

  LicenseNotificationList compareWithCurrentLicense(License newLicense);

  void loadTrialLicense( Calendar trialExpirationDate );
  Date getTrialExpirationDate();
    void restoreDefaultLicense();
}
