/*
 * Adapts any AsyncVisitor of BackupItem into a BackupItemVisitor by forwarding each visit. The
 * wrapped visitor's own chain runs before this proxy's child.
 */
package com.jalretia.backup.v2;

public class BackupItemVisitorProxy extends BackupItemVisitor
{
  private final AsyncVisitor<BackupItem> mVisitor;

  public BackupItemVisitorProxy(AsyncVisitor<BackupItem> visitor)
  {
    mVisitor = visitor;
  }

  @Override
  protected void _visit(
    BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
  ) throws Exception {
    mVisitor.visit(entry, contentAccessorFactory, readInfo);
  }
}
