/*
 * Assisted factory: create supplies the builder's @Assisted descriptor, and Guice injects the
 * other dependencies.
 */
package com.jalretia.s3;

public interface S3CacheableStoreBuilderFactory
{
  S3CacheableStoreBuilder create(S3StoreDescriptor s3StoreDescriptor);
}
