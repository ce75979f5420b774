/*
 * Adapts a read-only backup store to typed account and item traversals. Each visit method wraps
 * the caller's visitor in an AccountMetadataVisitor or ItemMetadataVisitor and hands that wrapper
 * to the matching store traversal. Where a typed filter is given, the store receives a pass-all
 * metadata filter and the typed filter goes to the wrapper. The multi variants add a
 * MultiThreadVisitor, bounded by one of two limiters shared across calls, and hold the store's
 * lock on each entry id while passing the entry on, with begin and end around the traversal. Other
 * methods read statistics and server-configuration containers or delegate checks and listener
 * registration.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Future;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.lib.filters.FilterDeletedBackupItems;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.ModuleName;
import com.jalretia.op.backup.visitors.MultiThreadVisitor;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.Filter;

public class BackupStoreReadOnlyAccessorImpl implements BackupStoreReadOnlyAccessor
{

    /**
     * Every traversal, lock, container read and capability query goes through this store; this
     * class keeps no data of its own beyond listeners and limiters.
     */
    private final BackupStoreReadOnly         mStoreReadOnly;
    /**
     * Created per instance and touched here only by registerListener and unregisterListener;
     * protected so subclasses can reach the same aggregator.
     */
    protected final StoreListenerAggregator   mStoreListenerAggregator;

    // Separate limiters for account-level and item-level multi-thread visits.
    private final ThreadLimiter               mAccountThreadLimiter;
    private final ThreadLimiter               mItemThreadLimiter;

    public BackupStoreReadOnlyAccessorImpl(
            BackupStoreReadOnly storeReadOnly,
            ActivityManager activityManager
    )
    {
        mStoreReadOnly = storeReadOnly;
        mStoreListenerAggregator = new StoreListenerAggregator();

        // Built once per accessor, so all account multi visits on this instance share the limiter
        // given 3, and all item multi visits, modified or not, share the one given 5.
        mAccountThreadLimiter = new ThreadLimiter(activityManager, 3);
        mItemThreadLimiter = new ThreadLimiter(activityManager, 5);
    }

    public void visitAccountById(
            BackupAccountVisitor visitor,
            ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector,
            ZimbraId accountId
    )
    {
        // The id-bound wrapper needs no filter because the store selects the single account by id.
        AccountMetadataVisitor metadataVisitor = new AccountMetadataVisitor(accountId, visitor);
        mStoreReadOnly.visitAccountById(metadataVisitor, exceptionReceiver, dateSelector, accountId);
    }

    public void visitAccountByIdIgnoreNotFound(
            BackupAccountVisitor visitor,
            ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector,
            ZimbraId accountId
    )
    {
        AccountMetadataVisitor metadataVisitor = new AccountMetadataVisitor(accountId, visitor);
        // Same wrapping as visitAccountById; only the store call differs, and the store decides
        // how a missing account is ignored.
        mStoreReadOnly
                .visitAccountByIdIgnoreNotFound(metadataVisitor, exceptionReceiver, dateSelector, accountId);
    }

    public void visitAccounts(
            BackupAccountVisitor visitor,
            ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector,
            Filter<BackupAccount> metadataFilter
    )
    {
        // The store passes every account's metadata, and metadataFilter is handed to the wrapper,
        // which works on the typed BackupAccount.
        AccountMetadataVisitor metadataVisitor = new AccountMetadataVisitor(visitor, metadataFilter);
        mStoreReadOnly.visitAccounts(
                metadataVisitor,
                exceptionReceiver,
                dateSelector,
                new FilterPassAll<Metadata>()
        );
    }

    public void visitMultiAccounts(
            BackupAccountVisitor visitor,
            final ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector,
            Filter<BackupAccount> metadataFilter
    )
    {
        // Forwards accepted accounts to the caller's visitor under mAccountThreadLimiter, with
        // exceptionReceiver as its error sink; its label joins the module's commercial name and
        // "Account Visitor".
        final MultiThreadVisitor<BackupAccount> multiVisitor = new MultiThreadVisitor<>(
                visitor, mAccountThreadLimiter, exceptionReceiver,
                ModuleName.BACKUP.getCommercialName() + " Account Visitor"
        );

        // Sits between the metadata wrapper and multiVisitor: each account that reaches it is
        // handed on while the store's lock for its id is held.
        BackupAccountVisitor backupAccountVisitor = new BackupAccountVisitor()
        {
            @Override
            protected void _visit(
                    BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
            ) throws Exception
            {
                BackupLock lock = mStoreReadOnly.lock(entry.getId());
                try
                {
                    multiVisitor.visit(entry, contentAccessorFactory, readInfo);
                }
                finally
                {
                    // Released in finally, so an exception from the hand-off still frees the
                    // account's lock.
                    lock.unlock();
                }
            }
        };

        AccountMetadataVisitor metadataVisitor = new AccountMetadataVisitor(backupAccountVisitor, metadataFilter);
        // begin is called before the store starts producing accounts, and end sits in finally so
        // it runs even when the traversal throws; end therefore runs only after every hand-off has
        // been made.
        multiVisitor.begin();
        try
        {
            mStoreReadOnly.visitAccounts(
                    metadataVisitor,
                    exceptionReceiver,
                    dateSelector,
                    new FilterPassAll<Metadata>()
            );
        }
        finally
        {
            multiVisitor.end();
        }
    }

    public void visitAccountByMailboxId(
            BackupAccountVisitor visitor,
            ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector,
            int mailboxId
    )
    {
        // Here selection happens at the store level: the unfiltered wrapper gets whatever
        // FilterByMailboxId lets through, which is every account whose first metadata state stores
        // mailboxId.
        AccountMetadataVisitor metadataVisitor = new AccountMetadataVisitor(visitor);
        mStoreReadOnly.visitAccounts(
                metadataVisitor,
                exceptionReceiver,
                dateSelector,
                new FilterByMailboxId(mailboxId)
        );
    }

    public void visitItemById(
            BackupItemVisitor visitor,
            ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector,
            ZimbraItemId itemId
    )
    {
        // Item counterpart of visitAccountById: the wrapper is bound to itemId and the store
        // locates the item.
        ItemMetadataVisitor metadataVisitor = new ItemMetadataVisitor(itemId, visitor);
        mStoreReadOnly.visitItemById(metadataVisitor, exceptionReceiver, dateSelector, itemId);
    }

    public void visitItemByIdIgnoreNotFound(
            BackupItemVisitor visitor,
            ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector,
            ZimbraItemId itemId
    )
            throws UnableToFindAccountInPathError
    {
        ItemMetadataVisitor metadataVisitor = new ItemMetadataVisitor(itemId, visitor);
        // Same wrapping as visitItemById, delegating to the store's not-found-tolerant variant;
        // unlike the account version it declares UnableToFindAccountInPathError.
        mStoreReadOnly.visitItemByIdIgnoreNotFound(metadataVisitor, exceptionReceiver, dateSelector, itemId);
    }

    public void visitItems(
            BackupItemVisitor visitor,
            ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector,
            Filter<BackupItem> metadataFilter,
            ZimbraId accountId
    )
    {
        // As in visitAccounts, the store passes all item metadata for accountId, and
        // metadataFilter is left to the wrapper.
        ItemMetadataVisitor metadataVisitor = new ItemMetadataVisitor(visitor, metadataFilter);
        mStoreReadOnly.visitItems(
                metadataVisitor,
                exceptionReceiver,
                dateSelector,
                new FilterPassAll<Metadata>(),
                accountId
        );
    }

    public void visitMultiItems(
            BackupItemVisitor visitor, final ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector, Filter<BackupItem> metadataFilter, ZimbraId accountId
    )
    {
        // Same structure as visitMultiAccounts, but bounded by mItemThreadLimiter, so item multi
        // visits never compete with account multi visits for one limiter.
        final MultiThreadVisitor<BackupItem> multiVisitor = new MultiThreadVisitor<>(
                visitor,
                mItemThreadLimiter, exceptionReceiver,
                ModuleName.BACKUP.getCommercialName() + " Item Visitor"
        );

        BackupItemVisitor backupItemVisitor = new BackupItemVisitor()
        {
            @Override
            protected void _visit(
                    BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
            ) throws Exception
            {
                // Locked by the item's id for the duration of the hand-off and released in
                // finally.
                BackupLock lock = mStoreReadOnly.lock(entry.getId());
                try
                {
                    multiVisitor.visit(entry, contentAccessorFactory, readInfo);
                }
                finally
                {
                    lock.unlock();
                }
            }
        };

        ItemMetadataVisitor metadataVisitor = new ItemMetadataVisitor(backupItemVisitor, metadataFilter);
        // begin before the store traversal and end in finally, as for accounts.
        multiVisitor.begin();
        try
        {
            mStoreReadOnly.visitItems(
                    metadataVisitor,
                    exceptionReceiver,
                    dateSelector,
                    new FilterPassAll<Metadata>(),
                    accountId
            );
        }
        finally
        {
            multiVisitor.end();
        }
    }

    public void visitItemsSkipDeleted(
            BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector, Filter<BackupItem> metadataFilter, ZimbraId accountId
    )
    {
        // The deleted-items filter is the outer filter, with the caller's metadataFilter set as
        // its child, and the combined filter goes to the wrapper; the store call is itself the
        // skip-deleted traversal.
        Filter<BackupItem> filterOutDeleted = new FilterDeletedBackupItems();
        filterOutDeleted.setChildFilter(metadataFilter);
        ItemMetadataVisitor metadataVisitor = new ItemMetadataVisitor(visitor, filterOutDeleted);
        mStoreReadOnly.visitItemsSkipDeleted(
                metadataVisitor, exceptionReceiver, dateSelector,
                new FilterPassAll<Metadata>(), accountId
        );
    }

    public void visitModifiedItems(
            BackupItemVisitor visitor, ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector, Filter<BackupItem> metadataFilter, ZimbraId accountId, int sequence
    )
    {
        // sequence is passed unchanged to the store, which picks the modified items from it.
        ItemMetadataVisitor metadataVisitor = new ItemMetadataVisitor(visitor, metadataFilter);
        mStoreReadOnly.visitModifiedItems(
                metadataVisitor, exceptionReceiver, dateSelector,
                new FilterPassAll<Metadata>(), accountId, sequence
        );
    }

    public void visitModifiedMultiItems(
            BackupItemVisitor visitor, final ExceptionReceiver exceptionReceiver,
            DateSelector dateSelector, Filter<BackupItem> metadataFilter, ZimbraId accountId, int sequence
    )
    {
        // Same pattern as visitMultiItems, except the label is the fixed "ItemThread" and the
        // traversal is visitModifiedItems with sequence; it shares mItemThreadLimiter with
        // visitMultiItems.
        final MultiThreadVisitor<BackupItem> multiVisitor = new MultiThreadVisitor<>(
                visitor,
                mItemThreadLimiter, exceptionReceiver,
                "ItemThread"
        );

        BackupItemVisitor backupItemVisitor = new BackupItemVisitor()
        {
            @Override
            protected void _visit(
                    BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
            ) throws Exception
            {
                BackupLock lock = mStoreReadOnly.lock(entry.getId());
                try
                {
                    multiVisitor.visit(entry, contentAccessorFactory, readInfo);
                }
                finally
                {
                    lock.unlock();
                }
            }
        };

        ItemMetadataVisitor metadataVisitor = new ItemMetadataVisitor(backupItemVisitor, metadataFilter);
        multiVisitor.begin();
        try
        {
            mStoreReadOnly.visitModifiedItems(
                    metadataVisitor, exceptionReceiver, dateSelector,
                    new FilterPassAll<Metadata>(), accountId, sequence
            );
        }
        finally
        {
            multiVisitor.end();
        }
    }

    public void check(CheckType... checkType) throws OperationBlockingError
    {
        mStoreReadOnly.check(checkType);
    }

    public List<String> getServerConfigurationsList(long clock)
            throws ExecutionException, InterruptedException
    {
        // Blocks the caller until the store's future completes.
        return mStoreReadOnly.getServerConfigurationsList(clock).get();
    }

    public ScanStatistics readScanStatistics()
    {
        Future<Container, VfsError> future = mStoreReadOnly.readContainer(
                new BackupContainerId(
                        BackupContainerType.SCAN_STATISTICS
                )
        );

        // On failure the cause is logged as a warning and a default ScanStatistics is returned,
        // which is why this method declares no checked exceptions.
        if (future.isSuccess()) {
            Container container = future.awaitUninterruptibly().getNow();
            // Captured before wrapping: an empty stored container marks the statistics as created
            // from scratch.
            boolean isCreatedFromScratch = container.isEmpty();

            ScanStatistics scanStatistics = new ScanStatistics(container);
            scanStatistics.setCreatedFromScratch(isCreatedFromScratch);
            return scanStatistics;
        } else {
            ZELog.backup.warn(Utils.exceptionToString(future.cause()));
            return new ScanStatistics();
        }
    }

    public ScanAccountStatistics readAccountScanStatistics(ZimbraId id)
            throws ExecutionException, InterruptedException
    {
        Future<Container, VfsError> future = mStoreReadOnly.readContainer(
                new BackupContainerId(
                        id,
                        BackupContainerType.ACCOUNT_SCAN_STATISTICS
                )
        );

        // Same fallback shape as readScanStatistics, but failures are logged only at debug level
        // with the cause's message, and get may still throw the declared exceptions.
        if (future.isSuccess()) {
            return new ScanAccountStatistics(future.get());
        } else {
            ZELog.backup.debug(future.cause().getMessage());
            return new ScanAccountStatistics();
        }
    }

    public ServerConfig readServerConfigurations(long time)
            throws ExecutionException, InterruptedException
    {
        // No success check or fallback here: get blocks, and a failed read reaches the caller
        // through the declared exceptions instead of a default ServerConfig.
        return new ServerConfig(time, mStoreReadOnly.readContainer(
                new BackupContainerId(time, BackupContainerType.SERVER_CONFIG)
        ).get());
    }

    public List<ServerConfig> readAllServerConfigurations(ExceptionReceiver exceptionReceiver)
            throws ExecutionException, InterruptedException
    {
        List<ServerConfig> serverConfigs = new ArrayList<>();

        Future<Map<Long, Container>, VfsError> future
                = mStoreReadOnly.readAllServerConfigurations(exceptionReceiver);

        // Blocks until the future completes. A failure surfaces as ExecutionException. Each
        // timestamp key becomes one ServerConfig, in the map's iteration order.
        Map<Long, Container> configs = future.get();
        
        for (Long time : configs.keySet()) {
            serverConfigs.add(new ServerConfig(time, configs.get(time)));
        }

        return serverConfigs;
    }

    public List<ServerConfig> readAllServerConfigurations(List<String> domains)
            throws ExecutionException, InterruptedException
    {
        List<ServerConfig> serverConfigs = new ArrayList<>();

        Future<Map<Long, Container>, VfsError> future
                = mStoreReadOnly.readAllServerConfigurations(domains);

        // Same conversion as the ExceptionReceiver overload, one ServerConfig per timestamp key in
        // map iteration order, with the store choosing configurations by domains.
        Map<Long, Container> configs = future.get();

        for (Long time : configs.keySet()) {
            serverConfigs.add(new ServerConfig(time, configs.get(time)));
        }

        return serverConfigs;
    }

    public boolean canReadAccountScanStatistics()
    {
        return mStoreReadOnly.canReadAccountScanStatistics();
    }

    public boolean canReadScanStatistics()
    {
        return mStoreReadOnly.canReadStatistics();
    }

    public boolean canReadServerConfigurations()
    {
        return mStoreReadOnly.canReadServerConfigurations();
    }

    public String getName()
    {
        return mStoreReadOnly.getName();
    }

    public Directory getRoot()
    {
        return mStoreReadOnly.getRoot();
    }

    public StoreInfo getInfo()
    {
        return mStoreReadOnly.getInfo();
    }

    public PurgeStatistics readPurgeStatistics()
            throws ExecutionException, InterruptedException
    {
        Future<Container, VfsError> future = mStoreReadOnly.readContainer(
                new BackupContainerId(
                        BackupContainerType.PURGE_STATISTICS
                )
        );

        if (future.isSuccess()) {
            // Failures fall back to a default PurgeStatistics after a warning, as in
            // readScanStatistics.
            return new PurgeStatistics(future.get());
        } else {
            ZELog.backup.warn(Utils.exceptionToString(future.cause()));
            return new PurgeStatistics();
        }
    }

    public int countLocalActiveAccounts() throws OperationBlockingError
    {
        return mStoreReadOnly.countLocalAccounts();
    }

    public void registerListener(StoreListener storeListener)
    {
        mStoreListenerAggregator.registerListener(storeListener);
    }

    public void unregisterListener(StoreListener storeListener)
    {
        mStoreListenerAggregator.unregisterHandle(storeListener);
    }

    /**
     * Store-level metadata filter used by visitAccountByMailboxId; filterOut returns true to drop
     * an entry.
     */
    private class FilterByMailboxId implements Filter<Metadata>
    {

        private final int mMailboxId;

        public FilterByMailboxId(int mailboxId)
        {
            mMailboxId = mailboxId;
        }

        public boolean filterOut(Metadata itemInfo)
        {
            // Only the first state is read, so each entry must have at least one; for example,
            // with mMailboxId 7, a stored "mid" of 7 keeps the entry and 8 drops it.
            MetadataState state = itemInfo.getStates().get(0);
            if (state.getContainer().getInt("mid") == mMailboxId)
            {
                return false;
            }
            return true;
        }

        /**
         * Empty, so a child filter passed here has no effect on filterOut.
         */
        public void setChildFilter(Filter<Metadata> childFilter)
        {
        }
    }
}
