/*
 * Guice assisted-inject factory; the origin and requester keys tell the two String arguments
 * apart.
 */
package com.jalretia.op.admin;

import com.google.inject.assistedinject.Assisted;

public interface HazelcastAdminMigrationOperationFactory
{
  HazelcastAdminMigrationOperation create(@Assisted("origin") String origin,
                                          @Assisted("requester") String requesterAddress);
}
