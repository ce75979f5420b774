/*
 * Core module entry point. The constructor populates CoreProperties, applies the configured log
 * level and fills the PAPI handler map. startServerMode delegates to CoreModuleStarter, and stop
 * turns off the module's aggregate switch. execZxLink dispatches on the request's "action" field
 * to answer license, mountpoint, folder and cache requests, replying with a JSON header and, for
 * the license, an optional raw data stream. The remaining helpers read CoreProperties by key.
 * countResourceAccount keeps a five-minute cache of the system-resource account count. The
 * deprecated static accessors rely on the static sInjector.
 */
package com.jalretia.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.jalretia.core.papi.CorePapiHandlerPopulator;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.core.properties.CorePropertyPopulator;
import com.jalretia.core.services.CoreModuleSwitches;
import com.jalretia.lib.Error.UnknownActionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PapiHandlerProvider;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZEPublicAPI;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.lib.switches.CoreModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseStore;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.utils.SemicolonStringDivisor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.CacheEntry;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningKey;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class CoreModule implements ZEPublicAPI, ZELogger, ZELinkAPI, ZEModule {

  public static final String              MODULE_NAME          = "ZxCore";
  private final CoreProperties            mCoreProperties;
  private final CoreModuleSwitches        mModuleSwitches;
  private final CoreModuleStarter         mCoreModuleStarter;
  private final LicenseManager            mLicenseManager;
  /**
   * Cache for countResourceAccount. A timestamp of 0 makes the first unforced call refresh,
   * because now minus 0 is far beyond the 300000 ms window.
   */
  private       long                      mLastResourceAccountCount          = 0L;
  private       long                      mLastResourceAccountCountTimestamp = 0L;
  /**
   * getInstance and debugging dereference this field, so it must be assigned before either is
   * called.
   */
  public  static Injector                 sInjector;
  private final Provisioning              mProvisioning;

  @Deprecated
  public static CoreModule getInstance() {
    return sInjector.getInstance(CoreModule.class);
  }

  public static boolean debugging() {
    // True only when the ZxCore_NTLevel property, converted through SeverityLevel.fromByte, equals
    // DEBUG.
    return getInstance().getNotificationLevel() == SeverityLevel.DEBUG;
  }

  @Override public String getLoggerName() {
    return MODULE_NAME;
  }

  @Override
  public PapiHandlerProvider getHandlerFactory() {
    return mPapiHandlerProviderMap;
  }

  public String getPropertyDefault(String key) {
    // Returns the default declared in the property's info, not the current value.
    // getBooleanPublicProperty uses it as its fallback.
    return mCoreProperties.get(key).info().defaultValue();
  }

  @Deprecated
  public String getNotificationMailFrom() {
    return getPublicProperty("ZxCore_NTMailFrom");
  }

  @Deprecated
  public String getNotificationMail() {
    return getPublicProperty("ZxCore_NTMail");
  }

  @Inject
  public CoreModule(
      final Provisioning provisioning,
      final CoreProperties coreProperties,
      final CorePropertyPopulator corePropertyPopulator,
      final LogLevelRefresher logLevelRefresher,
      final CoreModuleStarter coreModuleStarter,
      final CorePapiHandlerPopulator corePapiHandlerPopulator,
      final CoreModuleSwitches moduleSwitches,
      final LicenseManager licenseManager
  ) {
    mProvisioning = provisioning;
    mModuleSwitches = moduleSwitches;

    mCoreModuleStarter = coreModuleStarter;
    mLicenseManager = licenseManager;
    mCoreProperties = coreProperties;
    // Properties are populated first because the next line reads the log level from them.
    mCoreProperties.populate(corePropertyPopulator);

    logLevelRefresher.refreshLogLevel(mCoreProperties.getLogLevel());

    // The map is declared below the constructor, but field initializers run before the constructor
    // body, so it is already non-null here.
    mPapiHandlerProviderMap.populate(corePapiHandlerPopulator);
  }
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Override
  public void startConsoleMode() {

  }

  @Override
  public void startServerMode() throws ZxError {
    mCoreModuleStarter.start();
  }

  @Override
  public void stop() throws ZxError {
    // Only the aggregate module switch is turned off; how it stops its children depends on the
    // switch provider's setup.
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Deprecated
  public SeverityLevel getNotificationLevel() {
    return SeverityLevel.fromByte(getBytePublicProperty("ZxCore_NTLevel"));
  }

  /**
   * Any exception while reading the value falls back to the property's default, parsed the same
   * way. A value like "yes" raises no exception and simply yields false. If the default lookup
   * itself throws, that exception propagates to the caller.
   */
  public boolean getBooleanPublicProperty(final String key) {
    try {
      final String str = getPublicProperty(key);
      return Boolean.valueOf(str);
    } catch (Exception ex) {
      ZELog.core.warn(this, "Exception: " + Utils.exceptionToString(ex));
      return Boolean.valueOf(getPropertyDefault(key));
    }
  }

  @Override public void execZxLink(ZELinkStream stream, JSONObject request) throws Exception {
    String action = request.getString("action");
    ZELog.core.debug(this, "execZxLink: " + action);
    License currentLicense = mLicenseManager.getLicense();

    // Replies with the license type name and, for a trial license, its start date in epoch
    // milliseconds. The raw license bytes are written on stream 1 only when a license file exists.
    if (action.equals("getRawLicense")) {
      JSONObject licenseJSon = new JSONObject();
      licenseJSon.put("type", currentLicense.getLicenseTypeName());
      if (currentLicense instanceof TrialLicense) {
        licenseJSon.put("startDate", ((TrialLicense)currentLicense).getStartDate().getTimeInMillis());
      }

      JSONObject header = new JSONObject();
      header.put("ok", true);
      header.put("response", licenseJSon);

      // The header is written before any stream data; a reply without a license file consists of
      // the header alone.
      stream.writeHeader(header);

      LicenseStore licenseStore = new LicenseStore();
      if (licenseStore.hasLicenseFile()) {
        stream.writeStream(1, licenseStore.getRawLicense().data);
      }
    } else if (action.equals("checkMountpoint")) {
      // Looks for a mountpoint in the account's mailbox whose owner and remote item id both match.
      // A missing account or mailbox still answers ok with found false.
      final String accountId = request.getString("accountId");
      final String remoteAccountId = request.getString("remoteAccountId");
      final int remoteItemId = request.getInt("remoteItemId");
      final Account account = mProvisioning.getAccountById(accountId);
      boolean found = false;
      if (account != null) {
        final Mailbox mbox = Mailbox.getByAccount(account, false);
        if (mbox != null) {
          final OperationContext zContext = mProvisioning.createZContext();
          Item item;
          Mountpoint mp;
          // Iterates the items returned for type code 13, converting each one to a Mountpoint. The
          // loop stops at the first match.
          for (Iterator iterator = mbox.getItemList((byte)13, zContext).iterator(); iterator.hasNext(); ) {
            item = (Item) iterator.next();
            mp = item.toMountpoint();
            if (mp.getOwnerId().equals(remoteAccountId) && mp.getRemoteId() == remoteItemId) {
              found = true;
              break;
            }
          }
        }
      }

      JSONObject header = new JSONObject();
      header.put("ok", true);
      header.put("found", found);
      stream.writeHeader(header);

    } else if (action.equals("checkFolder")) {
      final String accountId = request.getString("accountId");
      final int    itemId    = request.getInt("itemId");

      final String remoteAccountId = request.getString("remoteAccountId");

      boolean found = false;
      boolean permissions = false;

      final Account account = mProvisioning.getAccountById(accountId);
      // remoteAccount may be null when the id is unknown. Any exception from the folder lookup or
      // the ACL check is swallowed below.
      final Account remoteAccount = mProvisioning.getAccountById(remoteAccountId);


      if (account != null) {
        final Mailbox mbox = Mailbox.getByAccount(account, false);
        if (mbox != null) {
          final OperationContext zContext = mProvisioning.createZContext();
          try {
            Folder folder = mbox.getFolderById(zContext, itemId);
            found = true;
            final Acl acl = folder.getACL();
            // found is set before the ACL is read, so a folder whose ACL check throws is reported
            // as found true with permissions false. Permissions are true whenever the
            // granted-rights value is nonzero.
            permissions = acl.getGrantedRights(remoteAccount).shortValue() != 0;
          } catch (Exception e) {
            // a missing folder or unreadable ACL just leaves the flags false
          }
        }
      }

      JSONObject header = new JSONObject();
      header.put("ok"         , true);
      header.put("found"      , found);
      header.put("permissions", permissions);
      stream.writeHeader(header);
    } else if (action.equals("flushCache")) {
      try {
          // Each id becomes a CacheEntry keyed by ProvisioningKey.ByCacheEntry.id. A null entryIds
          // array sends an empty list to flushCache.
          final JSONArray entryIds = request.getJSONArray("entryIds");
          final CacheEntryType entryType = CacheEntryType.fromString(request.getString("entryType"));

          final ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();

          if (entryIds != null) {
            for (int i = 0; i < entryIds.length(); i++) {
              entries.add(new CacheEntry(
                      ProvisioningKey.ByCacheEntry.id,
                      entryIds.getString(i)));
            }
          }

          mProvisioning.flushCache(entryType, entries);

          final JSONObject header = new JSONObject();
          header.put("ok", true);
          stream.writeHeader(header);
      } catch (ZimbraException e) {
        // Only ZimbraException becomes an ok=false reply carrying its message; any other exception
        // propagates out of execZxLink.
        final JSONObject header = new JSONObject();
        header.put("ok", false);
        header.put("error", e.getMessage());
        stream.writeHeader(header);
      }
    } else if (action.equals("invalidateAllCache")) {
      try {
          mProvisioning.invalidateAllCache();

          final JSONObject header = new JSONObject();
          header.put("ok", true);
          stream.writeHeader(header);
      } catch (ZimbraException e) {
        final JSONObject header = new JSONObject();
        header.put("ok", false);
        header.put("error", e.getMessage());
        stream.writeHeader(header);
      }
    } else {
      // An unrecognised action writes no header and throws UnknownActionError to the caller.
      throw new UnknownActionError(action);
    }
  }

  @Override public boolean allowDelegatedAdmin() {
    return true;
  }

  @Override
  @NotNull
  public String getModuleName() {
    return MODULE_NAME;
  }

  @Override public void licenseChanged() {

  }

  @Override public boolean isEnabledOnMigMode() {
    return true;
  }

  public byte getBytePublicProperty(String key) {
    // The raw byte value of the property; getNotificationLevel converts it into a SeverityLevel.
    return mCoreProperties.get(key).getByte();
  }

  @Deprecated
  public String getPublicProperty(String key) {
    return mCoreProperties.get(key).get();
  }

  @Override public PapiHandlerProviderMap getHandlerProvider() {
    return mPapiHandlerProviderMap;
  }

  @Override public CoreProperties getModuleProperties() {
    return mCoreProperties;
  }

  @Override public ServiceSwitchProvider getSwitchProvider() {
    return mModuleSwitches;
  }

  @Deprecated
  public Set<String> getLicenseWarningContacts() {
    // Splits the ZxCore_LicenseWarningRecipients value into a set with SemicolonStringDivisor.
    SemicolonStringDivisor divisor = new SemicolonStringDivisor();
    String value = getPublicProperty("ZxCore_LicenseWarningRecipients");
    return divisor.getParts(value);
  }

  /**
   * Returns the number of system-resource accounts, reusing the cached value when forceRefresh is
   * false and the last refresh is at most 300000 ms old. For example, after a refresh at time T, a
   * call at T+200000 returns the cache, while a call at T+400000 visits every account again.
   */
  public long countResourceAccount(boolean forceRefresh) {
    CountSystemResourceVisitor countSystemResourceVisitor = new CountSystemResourceVisitor();
    long numAccount = 0l;
    if (!forceRefresh &&
            System.currentTimeMillis() - mLastResourceAccountCountTimestamp <= 300000L) {
        numAccount = mLastResourceAccountCount;
    } else {
      try {
        mProvisioning.visitAllAccounts(countSystemResourceVisitor);

        mLastResourceAccountCountTimestamp = System.currentTimeMillis();
        mLastResourceAccountCount = countSystemResourceVisitor.getNumAccount();
        numAccount = mLastResourceAccountCount;
      } catch (ZimbraException ex) {
        // On failure, the timestamp and cache stay unchanged, so the next call retries. This call
        // returns 0, not the previous cached count.
        ZELog.core.info("Exception: " + Utils.exceptionToString(ex));
      }
    }

    return numAccount;
  }
}
