package com.jalretia.op.backup;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreAccessor;

public interface DoFixAppointmentsOperationFactory
{
  /**
   * Create a new DoFixAppointmentsOperation instance
   *
   * @param importAccessor ImportAccessor for item to import
   * @return new DoFixAppointmentsOperation instance
   */
  DoFixAppointmentsOperation create(
    String sourceId,
    @Assisted("backupAccessor") BackupStoreAccessor backupAccessor,
    @Assisted("importAccessor") BackupStoreAccessor importAccessor
  );
}
