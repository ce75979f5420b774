/*
 * Runs the indexing side of powerstore as a switchable service. Start binds seven config
 * listeners, each to one attribute of the current server (five parsing toggles, the caching
 * threshold and the cache max size), and does so whatever the license says. Only when the module
 * is licensed does it attach the indexer manager, register the plain text and proxy cached
 * handlers, and then initialize them. Stop unregisters all seven listeners and unregisters the
 * handlers and detaches without checking the license.
 */
package com.jalretia.powerstore.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.config.ConfigListenerManager;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeInstanceId;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.switches.Service;
import com.jalretia.license.LicenseManager;
import com.jalretia.powerstore.index.PlainTextHandler;
import com.jalretia.powerstore.index.ProxyCachedHandler;
import com.jalretia.powerstore.index.listener.ArchivesParsingEnabledStatusSwitchListener;
import com.jalretia.powerstore.index.listener.CacheMaxSizeConfigListener;
import com.jalretia.powerstore.index.listener.CachingThresholdConfigListener;
import com.jalretia.powerstore.index.listener.MicrosoftParsingEnabledStatusSwitchListener;
import com.jalretia.powerstore.index.listener.ODFParsingEnabledStatusSwitchListener;
import com.jalretia.powerstore.index.listener.PdfParsingEnabledStatusSwitchListener;
import com.jalretia.powerstore.index.listener.RtfParsingEnabledStatusSwitchListener;

import java.util.Collections;

import org.openzal.zal.index.IndexerManager;

@Singleton
public class IndexerManagerService implements Service
{
  /**
   * Receives the handler registrations and is attached and detached with the service.
   */
  private final IndexerManager    mIndexerManager;
  private final ConfigAccessor    mConfigAccessor;
  private final ConfigListenerManager mConfigListenerManager;

  private final CachingThresholdConfigListener              mCachingThresholdConfigListener;
  private final CacheMaxSizeConfigListener                  mCacheMaxSizeConfigListener;
  private final PdfParsingEnabledStatusSwitchListener       mPdfParsingEnabledStatusSwitchListener;
  private final ODFParsingEnabledStatusSwitchListener       mOdfParsingEnabledStatusSwitchListener;
  private final ArchivesParsingEnabledStatusSwitchListener  mArchivesParsingEnabledStatusSwitchListener;
  private final MicrosoftParsingEnabledStatusSwitchListener mMicrosoftParsingEnabledStatusSwitchListener;
  private final RtfParsingEnabledStatusSwitchListener       mRtfParsingEnabledStatusSwitchListener;
  /**
   * The two handlers are both registered with the indexer manager and initialized by this service,
   * always as a pair.
   */
  private final PlainTextHandler                            mPlainTextHandler;
  private final ProxyCachedHandler                          mProxyCachedHandler;
  private final LicenseManager                              mLicenseManager;

  /**
   * Only stores its dependencies; nothing is registered until start().
   */
  @Inject
  public IndexerManagerService(
    IndexerManager indexerManager,
    ConfigAccessor configAccessor,
    ConfigListenerManager ConfigListenerManager,

    CachingThresholdConfigListener cachingThresholdConfigListener,
    CacheMaxSizeConfigListener cacheMaxSizeConfigListener,
    PdfParsingEnabledStatusSwitchListener pdfParsingEnabledStatusSwitchListener,
    ODFParsingEnabledStatusSwitchListener odfParsingEnabledStatusSwitchListener,
    ArchivesParsingEnabledStatusSwitchListener archivesParsingEnabledStatusSwitchListener,
    MicrosoftParsingEnabledStatusSwitchListener microsoftParsingEnabledStatusSwitchListener,
    RtfParsingEnabledStatusSwitchListener rtfParsingEnabledStatusSwitchListener,
    PlainTextHandler plainTextHandler,
    ProxyCachedHandler proxyCachedHandler,
    LicenseManager licenseManager)
  {
    mIndexerManager = indexerManager;
    mConfigAccessor = configAccessor;
    mConfigListenerManager = ConfigListenerManager;
    mCachingThresholdConfigListener = cachingThresholdConfigListener;
    mCacheMaxSizeConfigListener = cacheMaxSizeConfigListener;
    mPdfParsingEnabledStatusSwitchListener = pdfParsingEnabledStatusSwitchListener;
    mOdfParsingEnabledStatusSwitchListener = odfParsingEnabledStatusSwitchListener;
    mArchivesParsingEnabledStatusSwitchListener = archivesParsingEnabledStatusSwitchListener;
    mMicrosoftParsingEnabledStatusSwitchListener = microsoftParsingEnabledStatusSwitchListener;
    mRtfParsingEnabledStatusSwitchListener = rtfParsingEnabledStatusSwitchListener;
    mPlainTextHandler = plainTextHandler;
    mProxyCachedHandler = proxyCachedHandler;
    mLicenseManager = licenseManager;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Every listener below is keyed to this one server object, so changes to other servers'
    // attributes do not reach them.
    ObjectId objectId = new ObjectId(ConfigType.server, mConfigAccessor.getCurrentServerId());

    // Each listener is registered for a single-element list holding only its own attribute.
    mConfigListenerManager.registerOnAttributeInstanceId(mRtfParsingEnabledStatusSwitchListener,
      Collections.singletonList(new AttributeInstanceId(objectId, Attribute.rtfParsingEnabled)));
    mConfigListenerManager.registerOnAttributeInstanceId(mOdfParsingEnabledStatusSwitchListener,
      Collections.singletonList(new AttributeInstanceId(objectId, Attribute.odfParsingEnabled)));
    mConfigListenerManager.registerOnAttributeInstanceId(mArchivesParsingEnabledStatusSwitchListener,
      Collections.singletonList(new AttributeInstanceId(objectId, Attribute.archivesParsingEnabled)));
    mConfigListenerManager.registerOnAttributeInstanceId(mMicrosoftParsingEnabledStatusSwitchListener,
      Collections.singletonList(new AttributeInstanceId(objectId, Attribute.microsoftParsingEnabled)));
    mConfigListenerManager.registerOnAttributeInstanceId(mPdfParsingEnabledStatusSwitchListener,
      Collections.singletonList(new AttributeInstanceId(objectId, Attribute.pdfParsingEnabled)));
    mConfigListenerManager.registerOnAttributeInstanceId(mCachingThresholdConfigListener,
      Collections.singletonList(new AttributeInstanceId(objectId, Attribute.indexerCachingThreshold)));
    mConfigListenerManager.registerOnAttributeInstanceId(mCacheMaxSizeConfigListener,
      Collections.singletonList(new AttributeInstanceId(objectId, Attribute.indexerCacheMaxSize)));

    // Listener registration above happens regardless of this check, so config changes are tracked
    // even when the handlers are not installed.
    if (mLicenseManager.getLicense().isModuleLicensed("ZxPowerstore"))
    {
      // The manager is attached before the handlers are registered, and each handler is registered
      // before its init() runs.
      mIndexerManager.attachToZimbra();
      mIndexerManager.register(mPlainTextHandler);
      mIndexerManager.register(mProxyCachedHandler);

      mPlainTextHandler.init();
      mProxyCachedHandler.init();
    }
  }

  @Override
  public void stop()
  {
    // Unregistration is by listener instance, matching the seven registrations made in start().
    mConfigListenerManager.unregister(mCachingThresholdConfigListener);
    mConfigListenerManager.unregister(mCacheMaxSizeConfigListener);
    mConfigListenerManager.unregister(mPdfParsingEnabledStatusSwitchListener);
    mConfigListenerManager.unregister(mOdfParsingEnabledStatusSwitchListener);
    mConfigListenerManager.unregister(mArchivesParsingEnabledStatusSwitchListener);
    mConfigListenerManager.unregister(mMicrosoftParsingEnabledStatusSwitchListener);
    mConfigListenerManager.unregister(mRtfParsingEnabledStatusSwitchListener);

    // Runs even when start() skipped handler registration because the module was unlicensed.
    mIndexerManager.unregister(mPlainTextHandler);
    mIndexerManager.unregister(mProxyCachedHandler);
    mIndexerManager.detach();
  }
}
