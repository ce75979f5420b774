/*
 * Adapts any AsyncVisitor of BackupAccount into a BackupAccountVisitor by forwarding each visit,
 * so it can be passed where the narrower type is required.
 */
package com.jalretia.backup.v2;

public class BackupAccountVisitorProxy extends BackupAccountVisitor
{
  private final AsyncVisitor<BackupAccount> mVisitor;

  public BackupAccountVisitorProxy(AsyncVisitor<BackupAccount> visitor)
  {
    mVisitor = visitor;
  }

  @Override
  protected void _visit(
    BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
  ) throws Exception {
    mVisitor.visit(entry, contentAccessorFactory, readInfo);
  }
}
