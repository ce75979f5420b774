/*
 * Builds a report on this installation and sends it to a remote update service, then returns the
 * service's answer or a cached copy of it. execute first asks checkLastUpdateTime whether a cached
 * answer from the "update" config key may be served; that check runs under a lock shared by every
 * caller of this singleton. Otherwise execute gathers version info, license dates, delegated admin
 * figures, domain data and one entry per server, and only the local server's entry gets volume,
 * PowerStore, memory, chat and backup details. A good answer is cached and handed to the license,
 * while a failure clears the cache and throws. A second request then loads blacklisted ids into
 * the license manager.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.admin.ZxDomainAdminPrivilege;
import com.jalretia.admin.ZxDomainSettingRow;
import com.jalretia.admin.ZxDomainSettings;
import com.jalretia.backup.BackupModule;
import com.jalretia.chat.ZxChatZimlet;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.core.CoreModule;
import com.jalretia.core.DomainsStatVisitor;
import com.jalretia.core.HeapMemoryInfo;
import com.jalretia.core.LocalCountAccountVisitor;
import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.ISPLicense;
import com.jalretia.license.licenses.License;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.newchat.ZxChatStats;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.ZEPowerstoreStats;
import com.jalretia.powerstore.ZEPowerstoreStatsImpl;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraVersion;

@Singleton
public class DoCheckUpdateCommandImpl implements DoCheckUpdateCommand
{
  /**
   * 3,600,000 ms, the length of the window in which a non-ISP license gets at most one unforced
   * fresh check.
   */
  private static final long ONE_HOUR = 1000 * 60 * 60;
  private final int MAX_CHECKUPDATE_COUNTER = 1;

  private final LicenseManager  mLicenseManager;
  private final ZEConfig mConfig;
  private final ConfigAccessor mConfigAccessor;
  private final Provisioning                               mProvisioning;
  private final ZxChatZimlet mChatZimlet;

  private final Clock mClock;
  /**
   * Set to 1 when a new hourly window starts, and read and written only while holding
   * mCheckUpdateMutex.
   */
  private int mCheckupdateCounter;
  private ReentrantLock mCheckUpdateMutex = new ReentrantLock();
  /**
   * Clock time at which the current window began. Starting at 0 means the first call opens a
   * window and does a fresh check, as long as the clock reads an hour or more.
   */
  private long mLastCheckupdate = 0;
  private final ChatProperties mChatProperties;
  private final ZxChatStats mChatStats;
  private final DeviceDbManager                      mDeviceDbManager;
  private final StoreAccessorProvider                mStoreAccessorProvider;
  private final PackageVendor mPackageVendor;

  /**
   * Guice injects each dependency. Because the class is a singleton, the throttle state is shared
   * by every caller.
   */
  @Inject
  public DoCheckUpdateCommandImpl(
          LicenseManager licenseManager,
          Provisioning provisioning,
          ZEConfig config,
          ConfigAccessor configAccessor,
          ZxChatZimlet chatZimlet,
          Clock clock,
          ChatProperties chatProperties,
          ZxChatStats chatStats,
          DeviceDbManager deviceDbManager,
          StoreAccessorProvider storeAccessorProvider,
          PackageVendor packageVendor
  )
  {
    mLicenseManager = licenseManager;
    mProvisioning = provisioning;
    mConfig = config;
    mConfigAccessor = configAccessor;
    mChatZimlet = chatZimlet;
    mClock = clock;
    mChatProperties = chatProperties;
    mChatStats = chatStats;
    mDeviceDbManager = deviceDbManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mPackageVendor = packageVendor;
  }

  @Override
  public JSONObject execute() throws UnableToCheckUpdatesError
  {
    // An unforced check, so a cached answer from within the current hour may be returned.
    return execute(false);
  }

  @Override
  public JSONObject execute(boolean force) throws UnableToCheckUpdatesError
  {
    try {
      License license = mLicenseManager.getLicense();
      // This call moves the hourly throttle forward even when force is true, so a forced call can
      // open a new window and the next unforced call in that hour then serves the cache.
      String lastUpdateString = checkLastUpdateTime(license);
      // An empty string comes from a new window, an ISP license or an empty cache, and all three
      // fall through to a fresh check.
      if(!lastUpdateString.isEmpty() && !force) {
        try {
          // The cached answer gets the running core version added before it is returned, just as a
          // fresh answer does at the end.
          return JSONObject.fromString(lastUpdateString).put("currentCoreVersion", JalretiaVersion.current.toString());
        } catch (JSONException ex) {
          // the cached answer is unreadable, so a fresh check is done instead
          ZELog.core.debug("Exception: " + Utils.exceptionToString(ex));
        }
      }

      ZELog.core.debug(CoreModule.getInstance(), "Starting update check ...");
      JSONObject jsonStats;
      jsonStats = new JSONObject();

      populateZimbraInfo(jsonStats);
      license.dumpDatesToCheckUpdateJSON(jsonStats);

      addZxAdminStatsToJson(jsonStats);

      DomainsStatVisitor domainsVisitor = new DomainsStatVisitor(mProvisioning);
      mProvisioning.visitAllDomains(domainsVisitor);
      int numGlobalAccount = domainsVisitor.getNumGlobalAccount(); // account present in the database

      jsonStats.put("domains", domainsVisitor.getDomainArray());

      // Totals summed from the per-server visitors below.
      int numGlobalMailboxes = 0;
      int numGlobalMobileEnabled = 0;
      int numGlobalPaidMobileEnabled = 0;
      int numGlobalBackupEnabled = 0;
      int numGlobalPaidBackupEnabled = 0;

      JSONArray serverArray = new JSONArray();
      for (Server server : mProvisioning.getAllServers()) {
        JSONObject serverObj = new JSONObject();
        String serverName = server.getAttr(ProvisioningImp.A_zimbraServiceHostname);
        serverObj.put("name", serverName);
        serverObj.put("id", server.getId());
        serverObj.put("servicesEnabled",server.getServiceEnabled());
        serverObj.put("servicesInstalled",server.getServiceInstalled());
        // Each server gets a full walk over all accounts, with the visitor keyed by that server's
        // service hostname, so the cost grows with servers times accounts.
        LocalCountAccountVisitor localVisitor = new LocalCountAccountVisitor(serverName);
        mProvisioning.visitAllAccounts(localVisitor);
        int numMailboxes = localVisitor.getNumMailboxes(); // account present on disk
        int numMobileEnabled = localVisitor.getNumMobileEnabled();
        int numBackupEnabled = localVisitor.getNumBackupEnabled();
        int numPaidMobileEnabled = localVisitor.getNumPaidMobileEnabled();
        int numPaidBackupEnabled = localVisitor.getNumPaidBackupEnabled();
        int numAccount = localVisitor.getNumAccount();
        numGlobalMailboxes += numMailboxes;
        numGlobalBackupEnabled += numBackupEnabled;
        numGlobalPaidBackupEnabled += numPaidBackupEnabled;
        numGlobalMobileEnabled += numMobileEnabled;
        numGlobalPaidMobileEnabled += numPaidMobileEnabled;

        serverObj.put("numAccount", numAccount);
        serverObj.put("numMailboxes", numMailboxes);
        serverObj.put("numBackupEnabled", numBackupEnabled);
        serverObj.put("numPaidBackupEnabled", numPaidBackupEnabled);

        // Volumes, PowerStore, memory, chat and backup details of the local server only
        if( mConfig.getCurrentServer().equals( server.getAttr(ProvisioningImp.A_zimbraServiceHostname)) ) {
          // Volume counts by type. volumeCompress below counts volumes of any type that compress
          // blobs.
          serverObj.put("volumeMessage", StoreVolume.getByType(StoreVolume.TYPE_MESSAGE).size());
          serverObj.put("volumeMessageSecondary", StoreVolume.getByType(StoreVolume.TYPE_MESSAGE_SECONDARY).size());
          serverObj.put("volumeIndex", StoreVolume.getByType(StoreVolume.TYPE_INDEX).size());

          int numCompress = 0;
          for (StoreVolume volume : StoreVolume.getAll()) {
            if (volume.getCompressBlobs()) {
              numCompress++;
            }
          }
          serverObj.put("volumeCompress", numCompress);

          JSONObject psStats = new JSONObject();

          JSONArray primaries = new JSONArray();
          JSONArray secondaries = new JSONArray();
          for( StoreVolume vol : StoreVolume.getAll() ) {
            // 1 = primary message volume, 2 = secondary message volume
            if( vol.getType() == StoreVolume.TYPE_MESSAGE || vol.getType() == StoreVolume.TYPE_MESSAGE_SECONDARY ) {

              // Only volumes whose root path holds the PowerStore statistics file are reported,
              // and the others get no entry.
              File powrSts = new File(vol.getRootPath() + File.separatorChar + ZEPowerstoreStatsImpl.FILENAME);
              if (powrSts.exists()) {

                ZEPowerstoreStats tmpLocalStats = new ZEPowerstoreStatsImpl(mStoreAccessorProvider.get(vol.getId()), false);

                // The statistics are turned into a new JSONObject through a string round trip
                // before the stats object is closed, so the report never touches it after close.
                JSONObject tmpObjStats = JSONObject.fromString(tmpLocalStats.getStatistics().toString());
                tmpLocalStats.close();


                // A volume counts as current if it is either the current primary or the current
                // secondary message volume, whatever its own type is.
                boolean isCurrent =
                        StoreVolume.getCurrentMessageVolume().getId() == vol.getId() ||
                        StoreVolume.getCurrentSecondaryMessageVolume().getId() == vol.getId();

                tmpObjStats.put(ZEPowerstoreStatsImpl.KEY_CURRENT_ID, vol.getId());
                tmpObjStats.put(ZEPowerstoreStatsImpl.KEY_IS_CURRENT, isCurrent);

                // Types were already limited to 1 or 2 above, so each stats object lands in
                // exactly one array.
                switch (vol.getType()) {
                  case 1:
                    primaries.put(tmpObjStats);
                    break;

                  case 2:
                    secondaries.put(tmpObjStats);
                    break;
                }
              }
            }
          }

          psStats.put("primaries", primaries);
          psStats.put("secondaries", secondaries);

          serverObj.put("powerstoreStats", psStats);
          // Falls back to 0 when the machine memory can't be read, so a failure here never stops
          // the report.
          long totalMemoryOnMachine;
          try {
            HeapMemoryInfo info = new HeapMemoryInfo();
            totalMemoryOnMachine = info.getTotalMemoryInMegabytes();
          } catch (Exception e) {
            totalMemoryOnMachine = 0L;
          }
          Runtime runtime = Runtime.getRuntime();
          serverObj.put("cpu", runtime.availableProcessors() );
          // The heap limit in MiB, for example 4294967296 bytes / 1024 / 1024 = 4096.
          serverObj.put("maxMemory",runtime.maxMemory()/1024/1024);
          serverObj.put("totalMemory",totalMemoryOnMachine);
          serverObj.put("nonHeapMaxMemory", mConfigAccessor.getNonHeapMaxSize() );
          serverObj.put("commit", "f05460b2622f19a08c3c5aef60d87e3fd37bff13");
          final String licenseTypeName = mLicenseManager.getLicense().getLicenseTypeName();

          // Chat details are skipped for the ZxMig license type and whenever the package vendor
          // reports a Zimbra build.
          if( !licenseTypeName.equals("ZxMig") && !mPackageVendor.isZimbraVersion() ) {
            serverObj.put("chatZimletVersion", mChatZimlet.getCurrentVersion());
            serverObj.put("chatEnabled", mChatProperties.isModuleEnabledOnStartup());

            JSONObject chatStats = mChatStats.compute();
            serverObj.put("chatStats", chatStats);
          }
          // Throwable is caught, so even an Error from the backup module leaves the entry without
          // backupStats instead of ending the whole check.
          try {
            String backupPath = BackupModule.getInstance().getBackupPath();
            JSONObject backupStats = BackupModule.getBackupStats(backupPath);
            serverObj.put( "backupStats", backupStats );
          } catch( Throwable e ) {
            // backup statistics are optional
          }

        }
        serverArray.put(serverObj);
      }
      jsonStats.put("licenseType", license.getLicenseTypeName());
      jsonStats.put("license", license.getLicenseText());
      jsonStats.put("servers", serverArray);
      jsonStats.put("numGlobalAccount", numGlobalAccount);
      jsonStats.put("numGlobalMailboxes", numGlobalMailboxes);
      jsonStats.put("numGlobalBackupEnabled", numGlobalBackupEnabled);
      jsonStats.put("numGlobalPaidBackupEnabled", numGlobalPaidBackupEnabled);

      String[] urls;
      // Major version 8 or later picks the first host and older versions the second. Each list
      // holds one URL, and the URLs are tried in order.
      if (ZimbraVersion.current.isAtLeast(8)) {
        urls = new String[]{"https://updates.vendor.example/doCheckUpdate"};
      } else {
        urls = new String[]{"https://update.vendor.example/doCheckUpdate"};
      }


      JSONObject jsonAnswer = null;
      boolean errorDuringUpdate = false;
      UnableToCheckUpdatesError updatesError = new UnableToCheckUpdatesError();
      // A success breaks out of the loop. A failure records the error, sets jsonAnswer to a stub
      // holding only lastUpdate and moves on to the next URL, so jsonAnswer is null after the loop
      // only if the list is empty.
      for (String url : urls) {
        try {
          // Posts the report as built so far. The answer must parse as a JSON object, or the
          // JSONException branch is taken.
          String answer = ZEUtils.rawUpdateRequest(url, jsonStats);
          JSONObject.fromString(answer);
          jsonAnswer = JSONObject.fromString(answer);
          // The time of this check in milliseconds, stored inside the answer.
          jsonAnswer.put("lastUpdate", System.currentTimeMillis());
          ZELog.core.debug(CoreModule.getInstance(), "Updates Checked");
          break;
        } catch (JSONException ex) {
          errorDuringUpdate = true;
          jsonAnswer = new JSONObject();
          jsonAnswer.put("lastUpdate", System.currentTimeMillis());
          updatesError.setMessage("Invalid Server Answer");
          updatesError.initCause(ex);
          ZELog.core.debug(CoreModule.getInstance(), "CheckUpdate Exception, Invalid answer:" + Utils.exceptionToString(ex));
        } catch (Exception ex) {
          errorDuringUpdate = true;
          jsonAnswer = new JSONObject();
          jsonAnswer.put("lastUpdate", System.currentTimeMillis());
          updatesError.setMessage(ex.getLocalizedMessage());
          updatesError.initCause(ex);
          ZELog.core.debug(CoreModule.getInstance(), "CheckUpdate Exception:" + Utils.exceptionToString(ex));
        }
      }
      if (jsonAnswer != null) {

        // Clearing the cache means the next unforced call within the hour gets an empty string and
        // checks again, instead of serving an old result.
        if (errorDuringUpdate) {
          mConfig.set("update", "");
          throw updatesError;
        }
        // The whole answer, lastUpdate included, becomes the cache that checkLastUpdateTime reads
        // back.
        mConfig.set("update", jsonAnswer.toString());
        license.postCheckUpdate(jsonAnswer);

      }

      // Reached only after a good answer, because a failed check has already thrown.
      String[] blacklist_urls = new String[] {
          "https://update.vendor.example/invalidIds?json=1",
      };
      for (String url : blacklist_urls) {
        try {
          String answer = ZEUtils.rawUpdateRequest(url, jsonStats);
          // The answer must be a JSON array of numbers. Each one is read as a long, and the whole
          // list goes to the license manager in one call.
          JSONArray blacklistJSON = JSONArray.fromString(answer);
          ArrayList<Long> blacklist = new ArrayList<Long>(512);
          for (int i=0; i<blacklistJSON.length(); i++) {
            blacklist.add(blacklistJSON.getLong(i));
          }
          mLicenseManager.addBlacklistIds(blacklist);
          // Stops after the first URL that works.
          break;
        } catch (Throwable ex) {
          // try the next url
        }
      }

      if( null != jsonAnswer ) {
        jsonAnswer.put("currentCoreVersion", JalretiaVersion.current.toString());
      }
      return jsonAnswer;


    }
    catch(Exception ex)
    {
      // Any Exception from the steps above is wrapped with its message and cause, logged, and
      // rethrown as the error type the method declares.
      UnableToCheckUpdatesError err = new UnableToCheckUpdatesError(ex.getMessage());
      err.initCause(ex);
      ZELog.core.debug("CheckUpdate Exception:" + Utils.exceptionToString(err));
      throw err;
    }
  }

  /**
   * Returns the cached answer only for a non-ISP license, and only when the current window is
   * already open and the counter is 1. A call an hour or more after the window began opens a new
   * window and returns an empty string. For example, a window opened at minute 0 serves the cache
   * at minute 30, and a call at minute 60 starts afresh.
   */
  private String checkLastUpdateTime(License license)
  {
    String  lastUpdateString = "";
    long    currentTime = mClock.now();
    // ISP licenses bypass the throttle and always get an empty string, which means a fresh check
    // every time.
    boolean isISP = license instanceof ISPLicense;

    if (!isISP) {
      // The lock makes the read and update of the window start and counter one atomic step across
      // concurrent callers.
      mCheckUpdateMutex.lock();
      try {
        if ((currentTime - mLastCheckupdate) >= ONE_HOUR) {
          mCheckupdateCounter = 1;
          mLastCheckupdate = currentTime;
        } else if (mCheckupdateCounter == 1) {
          lastUpdateString = mConfig.get("update", "");
        } else {
          mCheckupdateCounter++;
        }
      }
      finally {
        mCheckUpdateMutex.unlock();
      }
    }

    return lastUpdateString;
  }

  /**
   * Writes the product version, vendor, Zimbra build details, edition (Network or FOSS, as the
   * config accessor reports), hostname and local server id into the report.
   */
  private void populateZimbraInfo(JSONObject result)
    throws ZimbraException
  {
    result.put("version", JalretiaVersion.current.toString());
    result.put("vendor", mPackageVendor.getVendor());
    result.put("fullZimbraVersion", ZimbraVersion.FULL_VERSION);
    result.put("zimbraVersion", ZimbraVersion.current.toString());
    result.put("zimbraVersionType", (mConfigAccessor.isNetwork() ? "Network" : "FOSS"));
    result.put("platform", ZimbraVersion.PLATFORM);
    result.put("buildDate", ZimbraVersion.DATE);
    result.put("buildHost", ZimbraVersion.HOST);
    result.put("buildNum", ZimbraVersion.BUILDNUM);
    result.put("hostname", mConfigAccessor.getHostname());
    result.put("localServerId", mProvisioning.getLocalServer().getId());
  }

  /**
   * It adds to the given JSONobject ZxAdmin statistics, like number of domains, number of delegated admins and so on
   * @param obj JSONObject to which data will be added
   */
  private void addZxAdminStatsToJson(JSONObject obj) {
    JSONObject adminObject = new JSONObject();

    try {
      // Admins and domains are collected in sets, so an admin with rights on several domains, or a
      // domain with several admins, counts only once.
      ZxDelegationSettings delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning);
      Set<String> adminIds = new HashSet<String>();
      Set<String> domainIds = new HashSet<String>();
      for (ZxDomainAdminPrivilege row : delegationSettings.settingList) {
        adminIds.add(row.admin.getId());
        domainIds.add(row.domain.getId());
      }
      adminObject.put("numDelegatedAdmins", adminIds.size());
      adminObject.put("numDelegatedDomains", domainIds.size());
    }
    catch (ZimbraException e) {
      // On a provisioning failure both counts are written as empty strings, so the keys are still
      // present.
      adminObject.put("numDelegatedAdmins", "");
      adminObject.put("numDelegatedDomains", "");
    }
    try {
      ZxDomainSettings domainSettings = ZxAdminUtils.getDomainSettings(mProvisioning);
      Set<String> cosIds = new HashSet<String>();
      long numDelegatedCosLimited = 0; // number of cos fully delegated (limit > 0)
      long numDelegatedCosUnlimited = 0; // number of cos delegated but with account limit 0 (unlimited, == no limit)
      // Each pair of a domain row and a COS counts once, and a limit of zero or below counts as
      // unlimited.
      for (ZxDomainSettingRow row : domainSettings.settingList) {
        for (Cos cos : row.accountLimitsPerCos.keySet()) {
          cosIds.add(cos.getId());
          if (row.accountLimitsPerCos.get(cos) <= 0) {
            numDelegatedCosUnlimited++;
          } else {
            numDelegatedCosLimited++;
          }
        }
      }

      adminObject.put("numDelegatedCosLimited", numDelegatedCosLimited);
      adminObject.put("numDelegatedCosUnlimited", numDelegatedCosUnlimited);
      // All COS minus the delegated pairs. For example, 5 COS with 2 limited pairs and 1 unlimited
      // pair gives 2.
      adminObject.put("numNonDelegatedCos", mProvisioning.getAllCos().size() - numDelegatedCosLimited - numDelegatedCosUnlimited);
      // This is the number of domain settings rows minus the distinct delegated domains. If
      // reading numDelegatedDomains as a number throws, the key is left out.
      if (adminObject.containsKey("numDelegatedDomains")) {
        try {
          adminObject.put("numNonDelegatedDomains", domainSettings.settingList.size() - adminObject.getLong("numDelegatedDomains"));
        } catch (JSONException e) {
        }
      }
    }
    catch (ZimbraException e) {
      // Any ZimbraException in this block, including one from getAllCos, writes empty strings for
      // all four COS and domain keys.
      adminObject.put("numDelegatedCosLimited", "");
      adminObject.put("numDelegatedCosUnlimited", "");
      adminObject.put("numNonDelegatedCos", "");
      adminObject.put("numNonDelegatedDomains", "");
    }

    obj.put("ZxAdminData", adminObject);
  }
}
