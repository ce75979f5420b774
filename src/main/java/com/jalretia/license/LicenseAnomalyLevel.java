/*
 * Ranks license anomaly levels by declaration order, so Critical is worse than Warning, and maps
 * each level to a logging severity.
 */
package com.jalretia.license;

import com.jalretia.lib.log.SeverityLevel;

public enum LicenseAnomalyLevel
{
   Warning,
   Critical;

   public boolean isWorseThan( LicenseAnomalyLevel licenseAnomalyLevel )
   {
      // Compares ordinals, so reordering the constants changes the ranking.
      return ordinal() > licenseAnomalyLevel.ordinal();
   }

   public boolean isSame( LicenseAnomalyLevel licenseAnomalyLevel )
   {
      return ordinal() == licenseAnomalyLevel.ordinal();
   }

   public SeverityLevel toSeverityLevel( )
   {
      return isSame( Critical ) ? SeverityLevel.CRITICAL : SeverityLevel.WARNING;
   }
}
