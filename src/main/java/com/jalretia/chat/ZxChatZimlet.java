/*
 * Reads, caches and deploys the chat zimlet through the provisioning layer. getCurrentVersion
 * scans every zimlet provisioning lists, and getCurrentCachedVersion wraps it in a one-minute
 * cache held in instance fields; the class is bound as a singleton, so all callers share that
 * cache. deployLatestVersion parses the "update" config entry, checks version compatibility, and
 * hands download and install to a deployer built from the injected factories. It then sets the
 * zimlet priority and sends a flushZimletCache request to every configured server.
 * doFlushZimletCache flushes the zimlet entries of the local provisioning cache.
 */
package com.jalretia.chat;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.zimlet.StubZimletExtractor;
import com.jalretia.core.zimlet.ZimletDeployer;
import com.jalretia.core.zimlet.ZimletDeployerFactory;
import com.jalretia.core.zimlet.ZimletDownloader;
import com.jalretia.core.zimlet.ZimletDownloaderFactory;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.ChatVersion;
import com.jalretia.utils.JalretiaVersion;

import java.util.List;

import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Version;

@Singleton
public class ZxChatZimlet
{
  private final Provisioning mProvisioning;
  private final ConfigAccessor mConfigAccessor;
  private final ZimletDeployerFactory mZimletDeployerFactory;
  private final ZimletDownloaderFactory mZimletDownloaderFactory;
  private final StubZimletExtractor mStubZimletExtractor;
  private final ZEClientHelper mClientHelper;
  /**
   * Last fetched version string and the time of that fetch in epoch milliseconds. The date starts
   * at 0, so the first call always fetches.
   */
  private String sCurrentCachedVersion = null;
  private long sCurrentCachedVersionDate = 0;
  /**
   * Cache lifetime in milliseconds: 60000 is one minute.
   */
  private final long CACHE_TIME = 60000;

  /**
   * Returned to the caller in place of the deployer's own message when deployment fails; the
   * deployer's message is only logged.
   */
  private static final String sGenericError = "JalreTia Suite was unable to download and deploy the Administration Zimlet. Please manually download and deploy the JalreTia Chat Zimlet as described at http://docs.example/chat-zimlet-install#manual-installation \n";

  @Inject
  public ZxChatZimlet(
    Provisioning provisioning,
    ConfigAccessor configAccessor,
    ZimletDeployerFactory zimletDeployerFactory,
    ZimletDownloaderFactory zimletDownloaderFactory,
    StubZimletExtractor stubZimletExtractor
  )
  {
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    mZimletDeployerFactory = zimletDeployerFactory;
    mZimletDownloaderFactory = zimletDownloaderFactory;
    mStubZimletExtractor = stubZimletExtractor;
    mClientHelper = new ZEClientHelper();
  }

  /**
   * Refetches only when strictly more than CACHE_TIME has passed. Example: fetched at t=1000, a
   * call at t=61000 reuses the cached value (difference 60000), while a call at t=61001 refetches.
   * A new Version object is built on every call, including cache hits.
   */
  public Version getCurrentCachedVersion()
  {
    long now = System.currentTimeMillis();

    if( (now - sCurrentCachedVersionDate) > CACHE_TIME ) {
      sCurrentCachedVersion = getCurrentVersion();
      sCurrentCachedVersionDate = now;
    }
    return new Version(sCurrentCachedVersion);
  }

  /**
   * Looks for the zimlet named com_jalretia_chat, ignoring case, and returns its
   * zimbraZimletVersion attribute. If no zimlet matches or listing throws, it returns "0.0" and
   * logs only at debug level.
   */
  public String getCurrentVersion()
  {
    try {
      List<Zimlet> allzimlets = mProvisioning.listAllZimlets();

      for( Zimlet zimlet : allzimlets ) {
        if( zimlet.getName().equalsIgnoreCase("com_jalretia_chat") ) {
          return zimlet.getAttr("zimbraZimletVersion");
        }
      }
    } catch( Throwable ex ) {
      ZELog.core.debug("ZxChatZimlet.getCurrentVersion(): " + Utils.exceptionToString(ex));
    }
    return "0.0";
  }

  /**
   * Each check that fails logs and returns (false, message) rather than throwing. The order is
   * parse config, check versions, deploy, set priority, flush remote caches, so nothing is
   * downloaded unless both version gates pass.
   */
  public ZxPair<Boolean, String> deployLatestVersion()
  {
    // A missing entry means no update is pending. When present, it is JSON holding an "updateChat"
    // object with download_url, version and min_core_version.
    String updateStr = mConfigAccessor.get("update", null);

    if( updateStr == null ) {
      String err = "No new ZxChat zimlet to deploy";
      ZELog.core.info(err);
      return new ZxPair<Boolean, String>(false, err);
    }

    JSONObject updateContainer;
    try {
      updateContainer = JSONObject.fromString(updateStr);
    } catch( JSONException e ) {
      String err = e.getMessage();
      ZELog.core.info(err);
      return new ZxPair<Boolean, String>(false, err);
    }

    if( !updateContainer.has("updateChat") ) {
      String err = "Can't retrieve info on chat version";
      ZELog.core.info(err);
      return new ZxPair<Boolean, String>(false, err);
    }

    JSONObject update;
    try {
      update = updateContainer.getJSONObject("updateChat");
    } catch( JSONException e ) {
      String err = e.getMessage();
      ZELog.core.info(err);
      return new ZxPair<Boolean, String>(false, err);
    }

    String download_url = update.getString("download_url");
    // The downloader is only handed to the deployer below; creating it here does not start a
    // download.
    ZimletDownloader zimletDownloader = mZimletDownloaderFactory.create(download_url);

    JalretiaVersion updateVersion = new JalretiaVersion(update.getString("version"));
    // First gate: the offered zimlet must be at least ChatVersion.REQUIRED_ZIMLET. The second gate
    // below requires the running core to be at least the update's min_core_version.
    if( updateVersion.lessThan(ChatVersion.REQUIRED_ZIMLET) ) {
      String err = "You are trying to deploy an not compatible version of the JalreTia Chat Zimlet, the minimum required is "+ChatVersion.REQUIRED_ZIMLET.toString()+")";
      ZELog.core.warn(err);
      return new ZxPair<Boolean, String>(false, err);
    }
    if( JalretiaVersion.current.lessThan(new JalretiaVersion(update.getString("min_core_version"))) ) {
      String err = "JalreTia Suite version too old to update to ZxChat zimlet version " + update.getString("version");
      ZELog.core.info(err);
      return new ZxPair<Boolean, String>(false, err);
    }
    ZimletDeployer zimletDeployer = mZimletDeployerFactory.create("com_jalretia_chat", mStubZimletExtractor, zimletDownloader);

    ZELog.core.info("Deploying ZxChat zimlet version " + update.getString("version") + " started");
    ZxPair<Boolean, String> response = zimletDeployer.deployLatestVersion();
    // On failure the detailed reason goes to the log, and the caller receives sGenericError.
    if( !response.first() ) {
      ZELog.core.info(response.second());
      return new ZxPair<Boolean, String>(false, sGenericError);
    }

    // A priority failure is only logged, and the deploy is still reported as successful.
    try{
      mProvisioning.setZimletPriority("com_jalretia_chat", 2);
    } catch (ZimbraException ze) {
      ZELog.core.warn("Cannot set com_jalretia_chat zimlet priority to 2.");
    }

    ZELinkStream stream = null;

    // Ask every server to flush its zimlet cache so the new version is picked up
    JSONObject request = new JSONObject();
    request.put("module", "ZxChat");
    request.put("action", "flushZimletCache");
    request.put("zxlink", true);

    // A host that fails is logged and skipped. The reply JSON is read but not inspected, and the
    // method reports success however many hosts answered.
    for( String host : mConfigAccessor.getServerList() ) {
      try {
        stream = mClientHelper.sendRequestTo(request, host);
        stream.getJSON();
      } catch( ZxError ze ) {
        ZELog.core.warn("Failed to communicate with "+host);
      } finally {
        if( stream != null ) stream.close();
      }
    }

    return new ZxPair<Boolean, String>(true, "Deploy successful.");
  }

  /**
   * Returns false instead of throwing when provisioning raises ZimbraException, after logging the
   * exception message.
   */
  public boolean doFlushZimletCache()
  {
    try {
      ZELog.core.info("Flushing Zimlet cache");
      mProvisioning.flushCache(CacheEntryType.zimlet, null);
      return true;
    } catch( ZimbraException e ) {
      String err = e.getMessage();
      ZELog.core.warn("Error flushing cache: " + err);
      return false;
    }
  }

}
