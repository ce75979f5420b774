/*
 * Writes a license's details into a JSON object, with one implementation each for uploaded, trial
 * and migration licenses, each holding the license it reports on. Every dumper first lets the
 * license add its own specific fields, then puts the shared keys, so a key written by both ends up
 * with the dumper's value. The resource count is read from the CoreModule singleton at dump time
 * rather than from the license.
 */
package com.jalretia.license;

import com.jalretia.core.CoreModule;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.license.licenses.UploadedLicense;

public interface LicenseDumper
{
   public void dumpToJSON( JSONObject license );

   static class UploadedLicenseDumper implements LicenseDumper
   {
      private final UploadedLicense mLicense;

      public UploadedLicenseDumper( UploadedLicense license )
      {
         mLicense = license;
      }

      @Override
      public void dumpToJSON( JSONObject license )
      {
         mLicense.dumpSpecificLicenseInfoToJSON( license );
         license.put( "type", mLicense.getLicenseTypeName() );
         license.put( "customer", mLicense.getLicenseCustomer() );
         // Stored as a boolean that is true only when the reseller string is exactly "1".
         license.put( "reseller", mLicense.getReseller().equals( "1" ) );
         license.put( "company", mLicense.getCompany() );
         license.put( "order_id", mLicense.getOrderId() );
         license.put( "accountCount", mLicense.getAccountCount() );
         license.put( "resourceCount", CoreModule.getInstance().countResourceAccount( false ) );
         // Licensed users are written as their toString text, not as structured JSON.
         license.put( "licensedUsers", mLicense.getLicensedUsers().toString() );
         // Inverted, so the key is true when the license has not yet started.
         license.put( "notYetValid", !mLicense.isStarted() );
         license.put( "isWithinGraceInterval", mLicense.isWithinGraceInterval() );
      }
   }

   static class TrialLicenseDumper implements LicenseDumper
   {
      private final TrialLicense mLicense;

      public TrialLicenseDumper( TrialLicense license )
      {
         mLicense = license;
      }

      @Override
      public void dumpToJSON( JSONObject license )
      {
         mLicense.dumpSpecificLicenseInfoToJSON( license );
         license.put( "type", mLicense.getLicenseTypeName() );
         license.put( "accountCount", mLicense.getAccountCount() );
         license.put( "resourceCount", CoreModule.getInstance().countResourceAccount( false ) );
         license.put( "licensedUsers", mLicense.getLicensedUsers().toString() );
         license.put( "isWithinGraceInterval", mLicense.isWithinGraceInterval() );
      }
   }

   static class MigLicenseDumper implements LicenseDumper
   {
      private final MigLicense mLicense;

      public MigLicenseDumper( MigLicense license )
      {
         mLicense = license;
      }

      @Override
      public void dumpToJSON( JSONObject license )
      {
         mLicense.dumpSpecificLicenseInfoToJSON( license );
         license.put( "type", mLicense.getLicenseTypeName() );
         // Migration licenses report no account count or licensed users, only the resource count
         // and the grace flag.
         license.put( "resourceCount", CoreModule.getInstance().countResourceAccount( false ) );
         license.put( "isWithinGraceInterval", mLicense.isWithinGraceInterval() );
      }
   }
}
