/*
 * Source of dated quota snapshots. Callers initialize it, read batches until getNextQuotaUsageData
 * throws EOFException, then close it. getMonth gives the month that exports filter on.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.util.Date;

public interface QuotaUsageDataSource {

  Date getMonth();

  boolean createParentDirectory() throws VfsError;

  void initialize() throws VfsError;

  void close();

  ZxPair<Date, QuotaUsageData> getNextQuotaUsageData() throws IOException;

  void appendUserQuotaUsage(Date day, QuotaUsageData quotaUsageData)
    throws VfsError, IOException;
}
