/*
 * Assisted-injection factory for the check: callers pass the five per-run values, and the injector
 * supplies the remaining constructor dependencies.
 */
package com.jalretia.backup.v2.restore;

import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.op.FeedbackProviderImpl;

import org.openzal.zal.Account;

public interface CheckRestoreOperationFactory {
  CheckRestoreOperation create(
      ZEPAPIContext zepapiContext,
      ZxVFS zxvfs,
      String backupId,
      Account zimbraId,
      FeedbackProviderImpl feedbackProvider
                              );
}
