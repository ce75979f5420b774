/*
 * Turns raw signed license bytes into License objects and renews ISP licenses. Each entry point
 * first runs a LicenseValidator built from the shared Blacklist and PackageVendor, then splits the
 * bytes into a signature line and JSON text, parses the JSON and picks the license class from its
 * fields. Failures in the public methods are rethrown as LicenseError or wrapped in one. The
 * testing flag set through setIsTesting is read only by renewISPLicense.
 */
package com.jalretia.license;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidLicenseError;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.Error.UnableToCreateLicenseError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.licenses.ISPLicense;
import com.jalretia.license.licenses.ISPLicenseRenewer;
import com.jalretia.license.licenses.LegacyISPLicense;
import com.jalretia.license.licenses.LegacyPerpetualLicense;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.PurchasedLicense;
import com.jalretia.license.quantity.LicensedUsers;
import com.jalretia.license.quantity.LimitedLicensedUsers;
import com.jalretia.license.quantity.NoLicensedUsers;
import com.jalretia.license.quantity.UnlimitedLicensedUsers;
import com.jalretia.utils.GlobalAccountCount;
import com.jalretia.utils.PackageVendor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraVersion;

public class LicenseFactoryImp implements LicenseFactory
{
  private final Blacklist             mBlackList;
  private final ConfigAccessor        mConfigAccessor;
  private final GlobalAccountCount    mAccountCount;
  private final ISPLicenseRenewer     mIspLicenseRenewer;
  private final Clock                 mClock;
  private final PackageVendor         mPackageVendor;
  /**
   * When true, renewISPLicense skips matching the renewal's server id against this server.
   */
  private boolean                     mIsTesting = false;

  @Inject
  public LicenseFactoryImp(
    Blacklist              blackList,
    ConfigAccessor         configAccessor,
    GlobalAccountCount     accountCount,
    ISPLicenseRenewer      ispLicenseRenewer,
    Clock                  clock,
    PackageVendor          packageVendor
  )
  {
    mBlackList = blackList;
    mConfigAccessor = configAccessor;
    mAccountCount = accountCount;
    mIspLicenseRenewer = ispLicenseRenewer;
    mClock = clock;
    mPackageVendor = packageVendor;
  }

  @Override
  public void setIsTesting( boolean isTesting )
  {
    mIsTesting = isTesting;
  }

  @Override
  public String extractJsonLicense( byte array[] ) throws UnsupportedEncodingException
  {
    // ISO-8859-1 maps each byte to one char, so any byte sequence decodes and the newline falls at
    // the same index as in the bytes.
    String rawLicense = new String( array, "ISO-8859-1" );
    int separatorIdx = rawLicense.indexOf( '\n' );
    // The JSON is everything after the first newline; with no newline indexOf gives -1 and the
    // whole text is returned.
    return rawLicense.substring( separatorIdx + 1 );
  }

  private String extractSignature( byte array[] ) throws UnsupportedEncodingException
  {
    String rawLicense = new String( array, "ISO-8859-1" );
    int separatorIdx = rawLicense.indexOf( '\n' );
    // The signature is the text before the first newline, e.g. "sig\n{...}" gives "sig".
    return rawLicense.substring( 0, separatorIdx );
  }

  @Override
  public License createLicense( RawLicense rawLicense ) throws LicenseError
  {
    // Delegates with a fresh RawRenewLicense; the ISP branch applies a renewal only when its data
    // is non-empty.
    return createLicense( rawLicense, new RawRenewLicense() );
  }

  @Override
  public License createLicense( RawLicense rawLicense, RawRenewLicense rawRenewLicense ) throws LicenseError
  {
    try
    {
      LicenseValidator validator = new LicenseValidator( mBlackList, mPackageVendor );
      // Validation runs before any parsing, so a rejected license fails before its JSON is read.
      validator.validate( rawLicense );
      String licenseText = extractJsonLicense( rawLicense.data );
      String signature = extractSignature( rawLicense.data );
      JSONObject json = JSONObject.fromString( licenseText );
      ZELog.core.debug("license json: " + json.toString());
      License license = createLicense( json, licenseText, signature, rawLicense, rawRenewLicense );
      return license;
    }
    catch( LicenseError e )
    {
      // LicenseErrors from validation and from the JSON-based builder pass through unchanged; any
      // other exception is wrapped in UnableToCreateLicenseError with the original as cause.
      throw e;
    }
    catch( Exception e )
    {
      LicenseError newEx = new UnableToCreateLicenseError();
      newEx.initCause( e);
      throw newEx;
    }
  }

  /**
   * Builds the concrete license from parsed JSON. The "isp" field picks the family: 1 gives
   * LegacyISPLicense, 2 gives ISPLicense, and any other value, including none, falls through to
   * license_type, where "P" in any letter case gives a perpetual license and anything else a
   * PurchasedLicense. Required fields (datestart, modules, and maintenance_end for perpetual
   * revision 2 or later) throw JSONException, reported as InvalidLicenseError "Format".
   */
  private License createLicense(
    JSONObject jsonLicense,
    String licenseText,
    String signature,
    RawLicense rawLicense,
    RawRenewLicense rawRenewLicense
  ) throws LicenseError
  {
    long orderId = jsonLicense.optLong("order_id", 0);
    boolean isLegacyIsp = jsonLicense.optInt( "isp", 0 ) == 1;
    boolean isIsp = jsonLicense.optInt( "isp", 0 ) == 2;

    try
    {
      Calendar startDate = new GregorianCalendar();
      startDate.setTimeInMillis( jsonLicense.getLong("datestart") );

      Calendar endDate = new GregorianCalendar();
      // With no dateend the end date is the epoch, time 0.
      endDate.setTimeInMillis( jsonLicense.optLong("dateend", 0) );

      String company = jsonLicense.optString( "company", "");
      String reseller = jsonLicense.optString( "reseller", "0" );
      String customer = jsonLicense.optString( "customer", "" );
      String storeEmail = jsonLicense.optString( "store_email", "");
      String paymentEmail = jsonLicense.optString( "payment_email", "");

      boolean isPaid = jsonLicense.optBoolean( "paid", false );

      boolean isReseller = reseller.equals("1");

      // For non-reseller licenses the company becomes the customer, e.g. reseller "0" and customer
      // "C" leave company "C".
      if( !isReseller )
      {
        company = customer;
      }
      String subtype = jsonLicense.optString("license_type");
      JSONObject modulesObject = jsonLicense.getJSONObject( "modules" );

      List<LicenseModule> modules = new ArrayList<LicenseModule>(6);
      // ZxCore is always granted unlimited users, and ZxChat too unless the package vendor reports
      // a Zimbra version; both go ahead of the licensed modules with the third argument true,
      // while modules from the JSON get false.
      modules.add( new LicenseModule( "ZxCore", new UnlimitedLicensedUsers(), true ) );

      if( !mPackageVendor.isZimbraVersion() )
      {
        modules.add( new LicenseModule( "ZxChat", new UnlimitedLicensedUsers(), true ) );
      }

      for( String moduleName : modulesObject.getNames() )
      {
        // A missing or zero quantity means no users; any other value is a limit, e.g. quantity 50
        // gives LimitedLicensedUsers(50).
        int quantity = modulesObject.getJSONObject( moduleName ).optInt( "quantity", 0 );
        LicensedUsers licensedUsers;

        if( quantity == 0 )
        {
          licensedUsers = new NoLicensedUsers();
        }
        else
        {
          licensedUsers = new LimitedLicensedUsers( quantity );
        }

        modules.add( new LicenseModule( moduleName, licensedUsers, false ) );
      }

      // A license without a revision counts as revision 1, so it takes the ZxPowerstore fallback
      // below.
      int revision = jsonLicense.optInt("revision", 1 );

      if ( revision <= 1 )
      {
        copyPowerstoreLicenseFromBackup(modules);
      }

      License license;

      if( isLegacyIsp || isIsp )
      {
          if (isIsp) {
              // Both extra dates passed to ISPLicense are set to one day before now by the clock.
              Calendar yesterday = mClock.getDaysFromNow(-1);
              ISPLicense ispLicense = new ISPLicense(
                      isPaid,
                      mAccountCount,
                      mIspLicenseRenewer,
                      orderId,
                      startDate,
                      endDate,
                      yesterday,
                      yesterday,
                      true,
                      company,
                      reseller,
                      customer,
                      storeEmail,
                      paymentEmail,
                      mClock,
                      modules,
                      licenseText,
                      signature,
                      rawLicense,
                      new RawRenewLicense());

              // A saved renewal goes through renewISPLicense, with the same validation and order
              // and server checks; any Throwable is logged as a warning and the unrenewed license
              // is kept.
              if (rawRenewLicense.data.length > 0) {
                  License tmpLicense = ispLicense;

                  try {
                      tmpLicense = renewISPLicense(ispLicense, rawRenewLicense);
                  } catch (Throwable ex) {
                      ZELog.core.warn("Unable to load saved renewal license: " + Utils.exceptionToString(ex));
                  }
                  license = tmpLicense; // If there was no exception, tmpLicense will have been updated
              }
              else {
                  license = ispLicense;
              }
          }
          else {
              license = new LegacyISPLicense(
                      isPaid,
                      mAccountCount,
                      orderId,
                      startDate,
                      endDate,
                      company,
                      reseller,
                      customer,
                      storeEmail,
                      paymentEmail,
                      mClock,
                      modules,
                      licenseText,
                      rawLicense);
          }
      }
      else if( "P".equalsIgnoreCase( subtype ) )
      {
        // Revision 2 onward takes its maintenance end from the JSON; earlier revisions instead
        // carry a ZimbraVersion parsed from zimbra_version, empty when absent.
        if( revision >= 2 )
        {
          GregorianCalendar maintenanceEnd = new GregorianCalendar();
          maintenanceEnd.setTimeInMillis( jsonLicense.getLong( "maintenance_end" ) );

          license = new PerpetualLicense(
            isPaid,
            mAccountCount,
            orderId,
            startDate,
            company,
            reseller,
            customer,
            storeEmail,
            paymentEmail,
            mClock,
            modules,
            licenseText,
            rawLicense,
            maintenanceEnd
          );
        }
        else
        {
          ZimbraVersion zimbraVersion = new ZimbraVersion( jsonLicense.optString( "zimbra_version", "" ) );

          license = new LegacyPerpetualLicense(
            isPaid,
            mAccountCount,
            orderId,
            startDate,
            company,
            reseller,
            customer,
            storeEmail,
            paymentEmail,
            zimbraVersion,
            mClock,
            modules,
            licenseText,
            rawLicense
          );
        }
      }
      else
      {
        license = new PurchasedLicense(
          isPaid,
          mAccountCount,
          orderId,
          startDate,
          endDate,
          company,
          reseller,
          customer,
          storeEmail,
          paymentEmail,
          mClock,
          modules,
          licenseText,
          rawLicense
        );
      }

      return license;
    }
    catch( JSONException e )
    {
      LicenseError ex = new InvalidLicenseError( "Format" );
      ex.initCause( e );
      throw ex;
    }
  }

  /**
   * Scans all modules: finding ZxPowerstore anywhere returns without change, while the last
   * ZxBackup seen is remembered; e.g. modules ZxCore and ZxBackup(50) yield an added
   * ZxPowerstore(50).
   */
  private void copyPowerstoreLicenseFromBackup(List<LicenseModule> modules)
  {
    LicenseModule backupModule = null;

    for( LicenseModule licenseModule : modules )
    {
      if( licenseModule.moduleName.equals( "ZxPowerstore" ) )
      {
        return;
      }
      if( licenseModule.moduleName.equals("ZxBackup") )
      {
        backupModule = licenseModule;
      }
    }

    // without a powerstore module, one is created with the backup module's quantity
    if( backupModule != null )
    {
      LicenseModule powerstoreModule =  new LicenseModule( "ZxPowerstore", backupModule.quantity, false );
      modules.add( powerstoreModule );
    }
  }

  /**
   * Checks a renewal against the license it extends: the renewal bytes must pass the validator,
   * its order_id must equal the old license's, and its localServerId must equal this server's id
   * unless testing. start_date and valid_until become the new period, "temporary" defaults to
   * false, and the old license builds the renewed one through renew.
   */
  @Override
  public ISPLicense renewISPLicense(ISPLicense oldLicense, RawRenewLicense rawRenewLicense)
    throws JSONException, LicenseError
  {
    try {
      LicenseValidator validator = new LicenseValidator(mBlackList, mPackageVendor);
      validator.validate(rawRenewLicense);

      String jsonStr = extractJsonLicense(rawRenewLicense.data);
      JSONObject obj = JSONObject.fromString(jsonStr);

      if (obj.getLong("order_id") != oldLicense.getOrderId()) {
        throw new InvalidLicenseError("order_id");
      }

      if (!mIsTesting && !obj.getString("localServerId").equals(mConfigAccessor.getCurrentServerId())) {
        throw new InvalidLicenseError("server_id");
      }

      Calendar renewStartDate = new GregorianCalendar();
      renewStartDate.setTimeInMillis(obj.getLong("start_date"));

      Calendar renewEndDate = new GregorianCalendar();
      renewEndDate.setTimeInMillis(obj.getLong("valid_until"));

      boolean temporaryRenew = obj.optBoolean("temporary", false);

      ISPLicense newISPLicense = oldLicense.renew(renewStartDate,
              renewEndDate,
              temporaryRenew,
              rawRenewLicense);

      return newISPLicense;
    } catch (LicenseError ex) {
      throw ex;
    }
    catch (Exception ex)
    {
      LicenseError newEx = new LicenseError(new UnknownException());
      newEx.initCause( ex );
      throw newEx;
    }
  }
}
