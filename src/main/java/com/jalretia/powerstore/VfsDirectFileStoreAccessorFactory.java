/*
 * Assisted-injection factory that creates a direct-file accessor for a given Store.
 */
package com.jalretia.powerstore;

import org.openzal.zal.Store;

public interface VfsDirectFileStoreAccessorFactory
{
  VfsDirectFileStoreAccessor create(Store store);
}
