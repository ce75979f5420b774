package com.jalretia.license;

import com.jalretia.license.anomaly.AnomalyCriticalUndersized;
import com.jalretia.license.anomaly.AnomalyWarningUndersized;
import com.jalretia.license.anomaly.LicenseAnomalyList;
import com.jalretia.license.quantity.LicensedUsers;
import com.jalretia.license.quantity.LimitedLicensedUsers;

public class LicenseUtils
{
  /**
   * add tollerant undersize to anomalyList passed
   * @param anomalyList the list where the anomaly will be added
   * @param licensedUsers the users covered by the license
   * @param globalAccountNumber the number of accounts in use
   */
  public static void addUndersizedAnomalyIfNecessary(LicenseAnomalyList anomalyList, LicensedUsers licensedUsers, long globalAccountNumber)
  {
    if(!(licensedUsers instanceof LimitedLicensedUsers))
      return;

    LimitedLicensedUsers limitedLicensedUsers = (LimitedLicensedUsers)licensedUsers;
    // about 5% tolerance over the licensed quantity
    long tollerateAccounts = Math.round(limitedLicensedUsers.getQuantity() * 1.0499999523162842);

    //check Undersized anomaly
    if(globalAccountNumber > limitedLicensedUsers.getQuantity())
    {
      if(globalAccountNumber <= tollerateAccounts)
      {
        anomalyList.add(new AnomalyWarningUndersized(licensedUsers, globalAccountNumber));
      }
      else
      {
        anomalyList.add(new AnomalyCriticalUndersized(licensedUsers, globalAccountNumber));
      }
    }
  }
}
