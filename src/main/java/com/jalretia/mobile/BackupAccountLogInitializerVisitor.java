/*
 * Sets up the logging context for a backup account, naming it after the account found in its
 * metadata. It then passes the account on to a child visitor and ends the context once the child
 * is done.
 */
package com.jalretia.mobile;

import com.google.inject.Inject;
import com.jalretia.backup.v2.AsyncVisitor;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.StubVisitor;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.LogContext;

import org.jetbrains.annotations.NotNull;

public class BackupAccountLogInitializerVisitor extends BackupAccountVisitor
{
  @Inject
  public BackupAccountLogInitializerVisitor()
  {
    // Until setChild replaces it, a stub child is visited.
    mChildVisitor = new StubVisitor<BackupAccount>();
  }

  @Override
  public void visit(
      BackupAccount entry,
      ContentAccessorFactory contentAccessorFactory,
      ReadInfo readInfo
  ) throws Exception
  {
    _visit(entry, contentAccessorFactory, readInfo);
    // The context begun in _visit stays open while the child runs and is ended even if the child
    // throws.
    try
    {
      mChildVisitor.visit(entry, contentAccessorFactory, readInfo);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  @Override
  public void _visit(
      BackupAccount entry,
      ContentAccessorFactory contentAccessorFactory,
      ReadInfo readInfo
  ) throws Exception
  {
    LogContext logContext = CurrentLogContext.begin();
    logContext.setAccountName(ZEUtils.getAccountNameFromMetadata(entry.getMetadata()));
    logContext.freeze();
  }

  @Override
  public AsyncVisitor<BackupAccount> setChild(@NotNull AsyncVisitor<BackupAccount> visitor)
  {
    // Returns the new child, so calls can be chained onto it.
    mChildVisitor = visitor;
    return mChildVisitor;
  }



  private AsyncVisitor<BackupAccount> mChildVisitor;
}
