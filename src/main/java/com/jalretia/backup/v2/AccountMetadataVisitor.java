/*
 * Turns each visited Metadata into a BackupAccount keyed by the metadata id, drops it if the
 * filter rejects it, and forwards it to the wrapped account visitor. The inherited child then
 * receives the original Metadata.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

public class AccountMetadataVisitor extends AbstractAsyncVisitor<Metadata> implements
                                                                           MetadataVisitor
{
  private ZimbraId mAccountId = null;
  private final AbstractAsyncVisitor<BackupAccount> mVisitor;
  private final Filter<BackupAccount>               mMetadataFilter;

  public AccountMetadataVisitor(BackupAccountVisitor visitor)
  {
    // With no filter given, every account is forwarded.
    this(visitor, new FilterPassAll<BackupAccount>());
  }

  public AccountMetadataVisitor(ZimbraId accountId, AbstractAsyncVisitor<BackupAccount> visitor)
  {
    this(visitor, new FilterPassAll<BackupAccount>());
    // Assigned after delegating construction, because the delegated constructor leaves it null.
    mAccountId = accountId;
  }

  public AccountMetadataVisitor(
    AbstractAsyncVisitor<BackupAccount> visitor, Filter<BackupAccount> metadataFilter
  )
  {
    mVisitor = visitor;
    mMetadataFilter = metadataFilter;
  }

  @Override
  public void _visit(
    Metadata metadata, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
  )
    throws Exception
  {
    ZimbraId accountId = new ZimbraId(metadata.getId());
    BackupAccount backupAccount = new BackupAccountImpl(accountId, metadata);
    // filterOut returns true to reject, so the wrapped visitor runs only for accounts the filter
    // keeps.
    if ( !mMetadataFilter.filterOut(backupAccount) )
      mVisitor.visit(backupAccount, contentAccessorFactory, readInfo);
  }
}
