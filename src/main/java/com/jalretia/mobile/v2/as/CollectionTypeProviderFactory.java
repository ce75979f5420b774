/*
 * Factory contract that builds a CollectionTypeProvider bound to one request's Context.
 */
package com.jalretia.mobile.v2.as;

import com.jalretia.mobile.v2.as.parsers.syncutil.CollectionTypeProvider;

/**
 * Assisted factory of the provider that tells the item type of a collection of the request's
 * account (CollectionTypeProviderImpl).
 */
public interface CollectionTypeProviderFactory
{
  CollectionTypeProvider create(Context context);
}
