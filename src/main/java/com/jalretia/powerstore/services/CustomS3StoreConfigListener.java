/*
 * Applies a changed set of S3 store descriptors for the local server. Each descriptor gets a
 * secondary message volume, created or renamed as needed, and a freshly built store registered on
 * it. When the powerstore module is licensed, a descriptor flagged current becomes the current
 * secondary volume. The set is written back when a volume id was assigned or the current volume
 * changed, and S3 volumes missing from the set are then unregistered and deleted. Any exception in
 * that sequence is reported as a critical notification and not rethrown, and registerStore also
 * serves the initial registration at service start.
 */
package com.jalretia.powerstore.services;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.license.LicenseManager;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.ModuleName;
import com.jalretia.powerstore.LocalStoreCache;
import com.jalretia.powerstore.StoreType;
import com.jalretia.s3.S3CacheableStoreBuilderFactory;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;

public class CustomS3StoreConfigListener implements ConfigListener<Set<S3StoreDescriptor>>
{
  private final ServerConfig                  mServerConfig;
  private final LicenseManager                mLicenseManager;
  private final VolumeManager                 mVolumeManager;
  private final StoreManager                  mStoreManager;
  private final S3CacheableStoreBuilderFactory mS3CacheableStoreBuilderFactory;
  private final LocalStoreCache               mLocalStoreCache;
  private final ZENotifier                    mNotifier;
  private final Server mLocalServer;

  @Inject
  public CustomS3StoreConfigListener(
    VolumeManager volumeManager,
    StoreManager storeManager,
    S3CacheableStoreBuilderFactory s3CacheableStoreBuilderFactory,
    Provisioning provisioning,
    ConfigProvider configProvider,
    LocalStoreCache localStoreCache,
    ZENotifier notifier,
    LicenseManager licenseManager)
  {
    mVolumeManager = volumeManager;
    mStoreManager = storeManager;
    mS3CacheableStoreBuilderFactory = s3CacheableStoreBuilderFactory;
    mLocalStoreCache = localStoreCache;
    mNotifier = notifier;
    mLocalServer = provisioning.getLocalServer();
    mServerConfig = configProvider.getServerConfig(mLocalServer);
    mLicenseManager = licenseManager;
  }

  @Override
  public void update(Set<S3StoreDescriptor> s3StoreDescriptors)
  {
    try
    {
      boolean updateConfig = false;
      // The current volume is read once, before any change, so it names the volume that was
      // current when the update arrived.
      final StoreVolume currentVolume = mVolumeManager.getCurrentSecondaryMessageVolume();
      S3StoreDescriptor oldCurrentVolumeS3StoreDescriptor = null;
      String              makeCurrent                     = null;
      final Set<String> s3Volumes = new HashSet<>();

      Iterator<S3StoreDescriptor> iterator = s3StoreDescriptors.iterator();
      while (iterator.hasNext())
      {
        final S3StoreDescriptor s3StoreDescriptor = iterator.next();

        // registerStore is placed first in the expression so it runs for every descriptor even
        // after updateConfig is already true. It may also set the descriptor's volume id, which
        // the checks below read.
        updateConfig = registerStore(s3StoreDescriptor) || updateConfig;

        if (currentVolume != null && currentVolume.getId().equals(s3StoreDescriptor.getVolumeId()))
        {
          oldCurrentVolumeS3StoreDescriptor = s3StoreDescriptor;
        }

        // If several descriptors are flagged current and differ from the current volume, the last
        // one in iteration order wins.
        if (s3StoreDescriptor.isCurrent() &&
            (currentVolume == null || !currentVolume.getId().equals(s3StoreDescriptor.getVolumeId())))
        {
          makeCurrent = s3StoreDescriptor.getVolumeId();
        }

        s3Volumes.add(s3StoreDescriptor.getVolumeId());
      }

      // Without the powerstore license the current volume is left unchanged, even when a
      // descriptor asks for the switch.
      if (makeCurrent != null && mLicenseManager.getLicense().isModuleLicensed(ModuleName.POWERSTORE.toString()))
      {
        if (currentVolume == null || !currentVolume.getId().equals(makeCurrent))
        {
          mVolumeManager.setCurrentSecondaryVolume(makeCurrent);
          if (oldCurrentVolumeS3StoreDescriptor != null)
          {
            // The previous current volume's descriptor is swapped for the result of
            // removeIsCurrent() after iteration has finished, which keeps the loop's iterator
            // valid. This changes the caller's set, and that set is the one written back.
            s3StoreDescriptors.remove(oldCurrentVolumeS3StoreDescriptor);
            s3StoreDescriptors.add(oldCurrentVolumeS3StoreDescriptor.removeIsCurrent());
          }
          updateConfig = true;
        }
      }

      if (updateConfig)
      {
        try
        {
          mServerConfig.setAttribute(Attribute.s3Stores, s3StoreDescriptors);
        }
        catch (InvalidValueForAttributeError err)
        {
          // A failed write is only logged; the cleanup of stale volumes below still runs.
          ZELog.powerstore.err(Utils.exceptionToString(err));
        }
      }

      // drop S3 volumes no longer present in the configuration
      for (StoreVolume volume : mVolumeManager.getAll())
      {
        // s3Volumes holds each descriptor's volume id as read after registerStore, including any
        // id it just assigned. Volumes that fail isS3Volume are never touched.
        if (isS3Volume(volume) && !s3Volumes.contains(volume.getId()))
        {
          mStoreManager.unregister(volume.getId());
          mVolumeManager.delete(volume.getId());
        }
      }
    }
    catch (Exception e)
    {
      // Catches anything from the whole update, including a failure partway through, after which
      // later descriptors and the cleanup are skipped.
      Notification nt = new ZESimpleNotification(
        NotificationGroup.POWERSTORE,
        "Error registering S3 store",
        Utils.exceptionToString(e),
        SeverityLevel.CRITICAL,
        null,
        Collections.emptySet()
      );
      mNotifier.notify(nt);
    }

  }

  /**
   * Recognizes S3 volumes by secondary message type plus a root path beginning with the S3 enum
   * name and a dash. That is the prefix registerStore uses for the root paths it writes.
   */
  private boolean isS3Volume(StoreVolume volume)
  {
    return volume.getType() == StoreVolume.TYPE_MESSAGE_SECONDARY && volume.getRootPath().startsWith(StoreType.S3.name() + "-");
  }

  /**
   * Returns true only when the descriptor lacked a valid volume id and got one assigned. For
   * example, a descriptor named "archive" with no id and no volume of that name gets a new volume
   * with root path S3-<random uuid> and a return of true. A valid existing id returns false, even
   * when the volume was renamed.
   */
  public boolean registerStore(final S3StoreDescriptor storeDescriptor)
  {
    boolean isNewVolume = false;
    final String volumeId;

    if (storeDescriptor.hasVolumeId() && mVolumeManager.isValidVolume(storeDescriptor.getVolumeId()))
    {
      // A rename rewrites the root path as S3-<name>, unlike new volumes, whose root path uses a
      // random UUID.
      if (!mVolumeManager.getById(storeDescriptor.getVolumeId()).getName().equals(storeDescriptor.getName()))
      {
        mVolumeManager.update(
          storeDescriptor.getVolumeId(),
          StoreVolume.TYPE_MESSAGE_SECONDARY,
          storeDescriptor.getName(),
          StoreType.S3 + "-" + storeDescriptor.getName(),
          true,
          0L
        );
      }
    }
    else
    {
      StoreVolume volumeAlreadyRegistered = mVolumeManager.getVolumeByName(storeDescriptor.getName());

      // An existing volume with the same name is adopted, so a repeated registration does not
      // create a duplicate volume.
      if (volumeAlreadyRegistered == null)
      {
        ZELog.powerstore.debug("Adding new S3 store " + storeDescriptor.getName());
        volumeId = mVolumeManager.create(
          (short) -1,
          StoreVolume.TYPE_MESSAGE_SECONDARY,
          storeDescriptor.getName(),
          StoreType.S3 + "-" + UUID.randomUUID(),
          true,
          0L
        ).getId();
      }
      else
      {
        volumeId = volumeAlreadyRegistered.getId();
      }

      storeDescriptor.setVolumeId(volumeId);
      ZELog.powerstore.debug("Added new S3 store " + storeDescriptor.getName() + ": id " + volumeId);
      isNewVolume = true;
    }

    // The volume is always unregistered but registered again only when licensed, so without a
    // license it is left with no store.
    mStoreManager.unregister(storeDescriptor.getVolumeId());
    if (mLicenseManager.getLicense().isModuleLicensed(ModuleName.POWERSTORE.toString()))
    {
      ZELog.powerstore.debug("Register S3 store: " + storeDescriptor.getName() + " " + storeDescriptor.getVolumeId());
      mStoreManager.register(mS3CacheableStoreBuilderFactory.create(storeDescriptor), storeDescriptor.getVolumeId());
    }

    return isNewVolume;
  }
}
