/*
 * Before each entry, runs the store check with all configured check types in a single call, then
 * forwards the entry to a child visitor. The child starts as a StubVisitor, so visiting works
 * before setChild is called. setChild replaces that child.
 */
package com.jalretia.op.backup.visitors;

import com.jalretia.backup.v2.AsyncVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.StubVisitor;
import com.jalretia.op.OperationId;

import org.jetbrains.annotations.NotNull;

public class CheckStoreVisitor<T> implements AsyncVisitor<T> {

  private final OperationId           mOperationId;
  private final BackupStoreAccessor   mBackupStoreAccessor;
  private final CheckType[]           mCheckType;
  private AsyncVisitor<T>             mChildVisitor;

  public CheckStoreVisitor(OperationId operationId, BackupStoreAccessor backupStoreAccessor, CheckType... checkType) {
    mOperationId = operationId;
    mBackupStoreAccessor = backupStoreAccessor;
    mCheckType = checkType;
    mChildVisitor = new StubVisitor<T>();
  }

  @Override
  public void visit(@NotNull T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception {
    // The check runs first, so if it throws, the child is not visited for that entry.
    mBackupStoreAccessor.check(mCheckType);

    mChildVisitor.visit(entry, contentAccessorFactory, readInfo);
  }

  @Override
  public AsyncVisitor<T> setChild(@NotNull AsyncVisitor<T> visitor) {
    mChildVisitor = visitor;
    return null;
  }
}
