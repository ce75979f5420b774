/*
 * Attaches the redo-log backup handler to the redo-log notifier on start and detaches it on stop.
 * Both calls first copy the real-time scanner property into the handler's enabled flag, so the
 * handler reflects the current setting whether it is being registered or removed.
 */
package com.jalretia.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.ZEBackupRedologHandler;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ZERedologNotifier;
import com.jalretia.lib.switches.Service;

@Singleton
public class BackupRedologService implements Service
{
  private final BackupProperties        mBackupProperties;
  private final ZEBackupRedologHandler  mRedologHandler;
  private final ZERedologNotifier       mRedologNotifier;

  @Inject
  public BackupRedologService(
    BackupProperties       backupProperties,
    ZEBackupRedologHandler redologHandler,
    ZERedologNotifier      redologNotifier
  )
  {
    mBackupProperties = backupProperties;
    mRedologHandler = redologHandler;
    mRedologNotifier = redologNotifier;
  }


  @Override
  public void start() throws ServiceStartException
  {
    mRedologHandler.setEnabled(mBackupProperties.isRealTimeScannerEnabled());
    // Registration follows setEnabled, so the handler is already configured when it is added.
    mRedologNotifier.addHandler(mRedologHandler);
  }

  @Override
  public void stop()
  {
    mRedologHandler.setEnabled(mBackupProperties.isRealTimeScannerEnabled());
    mRedologNotifier.removeHandler(mRedologHandler);
  }
}
