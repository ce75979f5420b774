/*
 * Picks the StoreAccessor for a volume id. The store returned by the StoreManager becomes its own
 * accessor when it is a StoreAccessorWrapper and the POWERSTORE module is licensed. In every other
 * case, the injected factory builds a VFS direct-file accessor around it.
 */
package com.jalretia.powerstore;

import com.google.inject.Inject;
import com.jalretia.license.LicenseManager;
import com.jalretia.op.ModuleName;

import org.openzal.zal.Store;
import org.openzal.zal.StoreManager;

public class StoreAccessorProviderImpl implements StoreAccessorProvider
{
  private final StoreManager                             mStoreManager;
  private final VfsDirectFileStoreAccessorFactory        mVfsDirectFileStoreAccessorFactory;
  private final LicenseManager                           mLicenseManager;

  @Inject
  public StoreAccessorProviderImpl(
      StoreManager storeManager,
      VfsDirectFileStoreAccessorFactory vfsDirectFileStoreAccessorFactory,
      LicenseManager licenseManager)
  {
    mStoreManager = storeManager;
    mVfsDirectFileStoreAccessorFactory = vfsDirectFileStoreAccessorFactory;
    mLicenseManager = licenseManager;
  }

  @Override
  public StoreAccessor get(String volumeId)
  {
    final Store store = mStoreManager.getStore(volumeId);
    // The license is read only when the store is a wrapper, because && short-circuits. A wrapper
    // store without the license still goes to the direct-file accessor.
    if (store instanceof StoreAccessorWrapper &&
        mLicenseManager.getLicense().isModuleLicensed(ModuleName.POWERSTORE.toString()))
    {
      return ((StoreAccessorWrapper) store).toStoreAccessor();
    } else
    {
      return mVfsDirectFileStoreAccessorFactory.create(store);
    }
  }
}
