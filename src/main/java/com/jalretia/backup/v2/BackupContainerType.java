/*
 * Kinds of backup container that a BackupContainerId can name.
 */
package com.jalretia.backup.v2;

public enum BackupContainerType
{
  SCAN_STATISTICS,
  SERVER_CONFIG,
  ACCOUNT_SCAN_STATISTICS,
  PURGE_STATISTICS
}
