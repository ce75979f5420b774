/*
 * Guice assisted-injection factory that builds a cleaner for a given retention period in days; the
 * key must match the constructor's annotation.
 */
package com.jalretia.backup;

import com.google.inject.assistedinject.Assisted;

public interface ServerCustomizationsCleanerFactory
{
  public ServerCustomizationsCleanerImpl create(
    @Assisted("retentionDays") int dataRetentionDays
  );
}
