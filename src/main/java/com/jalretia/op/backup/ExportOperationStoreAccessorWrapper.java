/*
 * Adds no behaviour to SmartScanOperationStoreAccessorWrapper; it only narrows the operation
 * argument to ExportOperation and passes everything to the superclass.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;

import org.jetbrains.annotations.NotNull;

public class ExportOperationStoreAccessorWrapper extends SmartScanOperationStoreAccessorWrapper
{

  public ExportOperationStoreAccessorWrapper(
      @NotNull ExportOperation operation,
      @NotNull BackupStoreAccessor storeAccessor,
      @NotNull ScanStatistics exportStatistics
  )
  {
    super(operation, storeAccessor, exportStatistics);
  }

}
