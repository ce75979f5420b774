/*
 * Base for licenses built from uploaded license data. It holds the order, contact and date fields,
 * a map of modules keyed by lower-cased name, and the raw license that writeLicense hands to a
 * LicenseWriter. The user-count checks areUsersLicensed, getLicensedUsers and
 * isWithinGraceInterval look only at modules whose quantity is not NoLicensedUsers, through one
 * filter predicate built in the constructor. The clock drives isStarted and can be swapped through
 * setClock after construction.
 */
package com.jalretia.license.licenses;

import com.jalretia.lib.Error.UnableToDeleteFileError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseDumper;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.LicenseWriter;
import com.jalretia.license.RawLicense;
import com.jalretia.license.quantity.LicensedUsers;
import com.jalretia.license.quantity.NoLicensedUsers;
import com.jalretia.utils.FilterPredicate;
import com.jalretia.utils.FilteredIterator;
import com.jalretia.utils.GlobalAccountCount;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Clock;

public abstract class UploadedLicense implements License
{
  private final FilterPredicate<LicenseModule> mZeroQuantityFilterPredicate;
  protected final long                  mOrderId;
  protected final boolean               mIsPaid;
  protected final Calendar              mStartDate;
  protected final String                mCompany;
  protected final String                mReseller;
  protected final String                mCustomer;
  protected final String                mStoreEmail;
  protected final String                mPaymentEmail;
  /**
   * Not final, so setClock can replace it.
   */
  protected       Clock                 mClock;
  protected final Map<String, LicenseModule> mModules;
  protected final String                mLicenseText;
  protected final GlobalAccountCount    mGlobalAccountCount;
  protected final RawLicense            mRawLicense;

  public UploadedLicense(
          boolean isPaid,
          @NotNull final GlobalAccountCount globalAccountCount,
          long orderId,
          @NotNull final Calendar startDate,
          String company,
          String reseller,
          String customer,
          String storeEmail,
          String paymentEmail,
          @NotNull final Clock clock,
          @NotNull final Collection<LicenseModule> modules,
          @NotNull final String licenseText,
          @NotNull final RawLicense rawLicense
  )
  {
    mIsPaid = isPaid;
    mRawLicense = rawLicense;
    // A null start date is rejected with InvalidParameterException before any field other than the
    // paid flag and the raw license is set.
    if (startDate == null)
    {
      throw new InvalidParameterException("Start or end date are null");
    }
    mGlobalAccountCount = globalAccountCount;
    mLicenseText = licenseText;
    mOrderId = orderId;
    mStartDate = startDate;
    mCompany = company;
    mReseller = reseller;
    mCustomer = customer;
    mStoreEmail = storeEmail;
    mPaymentEmail = paymentEmail;
    mClock = clock;
    mModules = new HashMap<String, LicenseModule>(6);

    for (LicenseModule module : modules)
    {
      // Keys are lower-cased so getModule matches case-insensitively; two modules whose names
      // differ only in case collapse to the later one.
      mModules.put(module.moduleName.toLowerCase(), module);
    }

    mZeroQuantityFilterPredicate = new FilterPredicate<LicenseModule>()
    {
      @Override
      public boolean pass(LicenseModule licenseModule)
      {
        return !(licenseModule.quantity instanceof NoLicensedUsers);
      }
    };
  }

  public void setClock(Clock clock) {
    mClock = clock;
  }

  @Override
  public boolean isPaid()
  {
    return mIsPaid;
  }

  @Override
  public LicenseModule getModule(String moduleName)
  {
    LicenseModule module = mModules.get(moduleName.toLowerCase());

    if (module == null)
    {
      // Unknown modules get a NoLicensedUsers quantity under the caller's spelling, so the
      // zero-quantity filter skips them; TrialLicense instead returns an unlimited module.
      module = new LicenseModule(moduleName, new NoLicensedUsers(), false);
    }

    return module;
  }

  @Override
  public Collection<LicenseModule> getModules()
  {
    return mModules.values();
  }

  @Override
  public void postActivate(LicenseManager licenseManager)
  {

  }

  @Override
  public String getCompany()
  {
    return mCompany;
  }

  @Override
  public String getReseller()
  {
    return mReseller;
  }

  @Override
  public String getLicenseCustomer()
  {
    return mCustomer;
  }

  @Override
  public long getOrderId()
  {
    return mOrderId;
  }

  @Override
  public String getStoreEmail()
  {
    return mStoreEmail;
  }

  @Override
  public String getPaymentEmail()
  {
    return mPaymentEmail;
  }

  public boolean isStarted()
  {
    Calendar now = mClock.getCurrentTime();

    // Strict comparison: at exactly the start instant the license is not yet started.
    return now.after(mStartDate);
  }

  @Override
  public boolean areUsersLicensed(int numberOfUsers)
  {
    // Every module with a non-zero quantity must accept numberOfUsers, so if one quantity accepts
    // 60 users and another rejects them, the result is false; with no such module the loop never
    // runs and the result is true.
    FilteredIterator<LicenseModule> moduleIterator = new FilteredIterator<LicenseModule>(getModules(),
                                                                                         mZeroQuantityFilterPredicate);
    while (moduleIterator.hasNext())
    {
      LicenseModule module = moduleIterator.next();
      if (!module.quantity.areUsersLicensed(numberOfUsers))
        return false;
    }
    return true;
  }

  @Override
  public LicensedUsers getLicensedUsers()
  {
    FilteredIterator<LicenseModule> moduleIterator = new FilteredIterator<LicenseModule>(getModules(),
                                                                                          mZeroQuantityFilterPredicate);
    // The first non-zero quantity seeds worst, and each later one replaces it only when isWorse
    // says so; HashMap iteration order is unspecified, so among quantities that isWorse does not
    // rank against each other, which one wins can vary.
    LicensedUsers worst = null;
    while (moduleIterator.hasNext())
    {
      LicenseModule module = moduleIterator.next();
      if (worst == null || module.quantity.isWorse(worst))
      {
        worst = module.quantity;
      }
    }
    if (worst == null)
    {
      // no module with a non-zero quantity
      return new NoLicensedUsers();
    }
    return worst;
  }

  @Override
  public boolean isWithinGraceInterval()
  {
    // Compares the current account count with the worst module quantity, or with NoLicensedUsers
    // when no module has a non-zero quantity.
    return getLicensedUsers().isWithinGraceInterval(mGlobalAccountCount.get());
  }

  @Override
  public void dumpLicenseInfoToJSON(JSONObject info)
  {
    LicenseDumper licenseDumper = new LicenseDumper.UploadedLicenseDumper(this);
    licenseDumper.dumpToJSON(info);
  }

  @Override
  public String getLicenseText()
  {
    return mLicenseText;
  }

  @Override
  public void updateAccountCount()
  {
    mGlobalAccountCount.update();
  }

  @Override
  public int getAccountCount()
  {
    return mGlobalAccountCount.get();
  }

  @Override
  public License dailyRenewal(LicenseManager licenseManager)
      throws LicenseRenewError
  {
    // Returns the same instance, so no new license comes out of renewal here.
    return this;
  }

  @Override
  public void writeLicense(LicenseWriter writer)
      throws IOException
  {
    // Stores the raw license kept from construction, not a rebuild from the parsed fields.
    writer.storeLicenseFile(mRawLicense);
  }

  @Override
  public void deleteLicense(LicenseWriter writer)
      throws UnableToDeleteFileError
  {
    try
    {
      // A false return and an IOException both surface as UnableToDeleteFileError naming the file
      // path; for the IOException, the original exception is attached as the cause.
      if (!writer.deleteLicenseFile()) {
        throw new UnableToDeleteFileError(writer.getLicenseFilePath());
      }
    }
    catch (IOException e)
    {
      UnableToDeleteFileError err = new UnableToDeleteFileError(writer.getLicenseFilePath());
      err.initCause(e);
      throw err;
    }
  }
}
