/*
 * Acts as a read-only backup store over a live Zimbra server. It reads accounts and mail items
 * through ZAL Provisioning, MailboxManager, StoreManager and a DatabaseAccessor, turns each one
 * into Metadata, and hands it to a MetadataVisitor along with a content accessor factory. Failures
 * are passed to the ExceptionReceiver rather than thrown. In the item loops, the receiver's
 * boolean answer decides whether iteration goes on. Server configuration snapshots come from a
 * ZimbraStoreServerConfigurations built once in the constructor. Locks are stubs, and getRoot,
 * getInfo and readContainer for types other than SERVER_CONFIG throw RuntimeException.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupContainerId;
import com.jalretia.backup.v2.BackupContainerType;
import com.jalretia.backup.v2.BackupLock;
import com.jalretia.backup.v2.BackupLockStub;
import com.jalretia.backup.v2.BackupStoreReadOnly;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataImpl;
import com.jalretia.backup.v2.MetadataVisitor;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.StoreInfo;
import com.jalretia.backup.v2.StubContentAccessorFactory;
import com.jalretia.core.LocalCountAccountVisitor;
import com.jalretia.lib.Container;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToRetrieveAccountFromIdError;
import com.jalretia.lib.Error.ZimbraItemNotFoundException;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.mobile.v2.engine.itemprovider.ItemInfoWithType;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxBlob;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.StoreManager;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class ZimbraStoreReadOnly implements BackupStoreReadOnly
{
  private final MailboxManager mMailboxManager;
  private final Provisioning mProvisioning;
  private final ZimbraMetadataExtractorFactory mZimbraMetadataExtractorFactory;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final StoreManager mStoreManager;
  private final Clock         mClock;
  private final DatabaseAccessor mDatabaseAccessor;
  /**
   * Built from the same provisioning in the constructor and reused by readContainer and both
   * readAllServerConfigurations overloads.
   */
  private ZimbraStoreServerConfigurations mZimbraStoreServerConfigurations;

  private final static String STORE_NAME = "zimbra";

  /**
   * Item type codes left out of visitItems and passed as the exclusion set to the modified-item
   * iterator in visitModifiedItems.
   */
  private final Set<Byte> mIgnoreTypes;

  /**
   * Delegates with ActualClock.sInstance, so the map keys produced by readAllServerConfigurations
   * are real wall-clock times.
   */
  public ZimbraStoreReadOnly(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      ZimbraMetadataExtractorFactory zimbraMetadataExtractorFactory,
      StoreAccessorProvider storeAccessorProvider,
      StoreManager storeManager
  ) {
    this(mailboxManager, provisioning, zimbraMetadataExtractorFactory, storeAccessorProvider, storeManager, ActualClock.sInstance);
  }

  /**
   * The clock is only read as the map key in readAllServerConfigurations. The DatabaseAccessor is
   * created here over a new ZimbraConnectionProvider instead of being injected.
   */
  @Inject
  public ZimbraStoreReadOnly(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      ZimbraMetadataExtractorFactory zimbraMetadataExtractorFactory,
      StoreAccessorProvider storeAccessorProvider,
      StoreManager storeManager,
      Clock clock
  ) {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mZimbraMetadataExtractorFactory = zimbraMetadataExtractorFactory;
    mStoreAccessorProvider = storeAccessorProvider;
    mStoreManager = storeManager;
    mClock = clock;

    mDatabaseAccessor = new DatabaseAccessor(new ZimbraConnectionProvider());

    mZimbraStoreServerConfigurations = new ZimbraStoreServerConfigurations(provisioning);
    // item types that are never visited
    mIgnoreTypes = new HashSet<Byte>();
    mIgnoreTypes.add((byte) 4);
    mIgnoreTypes.add((byte) 10);
    mIgnoreTypes.add((byte) 12);
  }

  /**
   * Looks the account up first; a null result reports UnableToRetrieveAccountFromIdError and
   * visits nothing. Otherwise the account is visited through visitAccountByIdNoDefaults, and
   * NoSuchAccountException is reported if that callback never fires. dateSelector is not used.
   */
  @Override
  public void visitAccountById(MetadataVisitor visitor,
                               ExceptionReceiver exceptionReceiver,
                               DateSelector dateSelector,
                               ZimbraId accountId) {
    // An AtomicBoolean lets the anonymous visitor record that it ran, since captured locals must
    // be effectively final.
    final AtomicBoolean found = new AtomicBoolean(false);
    try {
      final Account account = mProvisioning.getAccountById(accountId.getId());
      if (account == null) {
        exceptionReceiver.receiveException(new UnableToRetrieveAccountFromIdError(
            accountId.getId()));
        return;
      }
      // The log context is tagged with the account and frozen for the whole visit. The finally
      // block ends it even when visiting throws.
      CurrentLogContext.begin().setAccount(account).freeze();
      try {
        SimpleVisitor<Account> zimbraVisitor = new SimpleVisitor<Account>() {
          @Override
          public void visit(Account entry) {
            found.set(true);
            // A failure while extracting metadata or inside the caller's visitor goes to the
            // receiver, so the found flag is still set and no NoSuchAccountException follows.
            try {
              visitor.visit(
                  mZimbraMetadataExtractorFactory.makeMetadataExtractor(entry)
                      .getMetadata(exceptionReceiver),
                  new StubContentAccessorFactory(),
                  new ReadInfo() {
                  });
            } catch (Exception e) {
              exceptionReceiver.receiveException(e);
            }
          }
        };

        mProvisioning.visitAccountByIdNoDefaults(zimbraVisitor, accountId);
        if (!found.get()) {
          exceptionReceiver.receiveException(new NoSuchAccountException(accountId.getId()));
        }
      } finally {
        CurrentLogContext.end();
      }
    }
    catch (Exception e) {
      exceptionReceiver.receiveException(e);
    }
  }

  /**
   * Unlike visitAccountById, a missing account is not an error. The visitor still receives one
   * call with a bare MetadataImpl holding the id and a stub content factory. No log context is set
   * here.
   */
  @Override
  public void visitAccountByIdIgnoreNotFound(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId) {
    // A one-element array serves the same purpose as the AtomicBoolean above: a mutable flag the
    // anonymous class can write.
    final boolean[] found = {false};
    try {
      SimpleVisitor<Account> zimbraVisitor = new SimpleVisitor<Account>() {
        @Override
        public void visit(Account entry) {
          try {
            found[0] = true;
            visitor.visit(
                mZimbraMetadataExtractorFactory.makeMetadataExtractor(entry)
                    .getMetadata(exceptionReceiver),
                new StubContentAccessorFactory(),
                new ReadInfo() {
                });
          } catch (Exception e) {
            exceptionReceiver.receiveException(e);
          }
        }
      };

      mProvisioning.visitAccountByIdNoDefaults(zimbraVisitor, accountId);

      // For example, an id with no provisioned account reaches this branch, and the visitor gets
      // new MetadataImpl(accountId.getId()) with no content.
      if(!found[0])
      {
        visitor.visit(
          new MetadataImpl(accountId.getId()),
          new StubContentAccessorFactory(),
          new ReadInfo() {});
      }
    }
    catch (Exception e) {
      exceptionReceiver.receiveException(e);
    }

  }

  /**
   * Walks every local account with a pass-all account filter. metadataFilter is applied inside
   * AllAccountsMetadataVisitor instead. A single ReadInfo is shared by all visits, and only a
   * ZimbraException from the walk itself is caught here.
   */
  @Override
  public void visitAccounts(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter
  ) {
    final ReadInfo readInfo = new ReadInfo() {};
    AllAccountsMetadataVisitor visitorEntry = new AllAccountsMetadataVisitor(
        visitor,
        exceptionReceiver,
        mZimbraMetadataExtractorFactory,
        readInfo,
        metadataFilter
    );

    try {
      mProvisioning.visitAllLocalAccountsSlow(visitorEntry, new FilterPassAll<Account>());
    } catch (ZimbraException e) {
      exceptionReceiver.receiveException(e);
    }
  }

  /**
   * Loads the mailbox and account for the item's owner, fetches the item by id with a type
   * argument of -1, then visits its metadata with a ZimbraContentAccessorFactory over the item's
   * blob. NoSuchItemException is reported as ZimbraItemNotFoundException carrying the requested
   * id. Any other Throwable is forwarded unchanged.
   */
  @Override
  public void visitItemById(
      final MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraItemId itemId
  ) {
    try {
      final Mailbox mbox = mMailboxManager.getMailboxByAccountId(itemId.getAccountId().toString());
      Account account = mProvisioning.getAccountById(itemId.getAccountId().toString());
      OperationContext operationContext = new OperationContext(account);
      final Item mailItem = mbox.getItemById(operationContext, itemId.getItemId(), (byte) -1);
      final ReadInfo readInfo = new ReadInfo() {};
      visitor.visit(
          mZimbraMetadataExtractorFactory.makeMetadataExtractor(mailItem).getMetadata(exceptionReceiver),
          new ZimbraContentAccessorFactory(mailItem.getBlob()),
          readInfo
      );
    } catch (NoSuchItemException e) {
      exceptionReceiver.receiveException(new ZimbraItemNotFoundException(itemId));
    } catch (Throwable e) {
      exceptionReceiver.receiveException(e);
    }
  }

  /**
   * Any Exception during lookup is swallowed and replaced by a placeholder MetadataImpl built from
   * itemId.toString() plus a stub content factory. The visitor is therefore still called once for
   * an item that cannot be read.
   */
  @Override
  public void visitItemByIdIgnoreNotFound(
    MetadataVisitor visitor,
    ExceptionReceiver exceptionReceiver,
    DateSelector dateSelector,
    ZimbraItemId itemId
  ) {
    final ReadInfo readInfo = new ReadInfo() {};

    Metadata metadata;
    ContentAccessorFactory contentAccessorFactory;

    try {
      final Mailbox mbox = mMailboxManager.getMailboxByAccountId(itemId.getAccountId().toString());
      Account account = mProvisioning.getAccountById(itemId.getAccountId().toString());
      OperationContext operationContext = new OperationContext(account);
      final Item mailItem = mbox.getItemById(operationContext, itemId.getItemId(), (byte) -1);

      metadata = mZimbraMetadataExtractorFactory.makeMetadataExtractor(mailItem).getMetadata(exceptionReceiver);

      // An item without a digest gets a stub content factory instead of a blob accessor.
      if (mailItem.getDigest() == null) {
        contentAccessorFactory = new StubContentAccessorFactory();
      } else {
        contentAccessorFactory = new ZimbraContentAccessorFactory(mailItem.getBlob());
      }
    } catch (Exception e) {
      metadata = new MetadataImpl(itemId.toString());
      contentAccessorFactory = new StubContentAccessorFactory();
    }

    // Visiting sits in its own try, so a failure inside the visitor is reported to the receiver
    // instead of being turned into placeholder metadata.
    try
    {
      visitor.visit(
              metadata,
              contentAccessorFactory,
              readInfo
      );
    } catch (Throwable e) {
      exceptionReceiver.receiveException(e);
    }

  }

  @Override
  public void visitItemsSkipDeleted(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId accountId
  ) {
    throw new UnsupportedOperationException();
  }

  /**
   * Reads every item row of the account's mailbox through the DatabaseAccessor, passing 200 to the
   * iterator. Each kept row is loaded as an Item using its own type, filtered by metadataFilter
   * and visited with its blob. If mailbox, account or iterator setup fails, the error is reported
   * and the method returns.
   */
  @Override
  public void visitItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId accountId
  ) {
    final ReadInfo readInfo = new ReadInfo() {};
    Mailbox mbox;
    OperationContext operationContext;
    Iterator<ItemInfoWithType> it;
    try {
      mbox = mMailboxManager.getMailboxByAccountId(accountId.toString());
      Account account = mProvisioning.getAccountById(accountId.toString());

      operationContext = new OperationContext(account);
      it = mDatabaseAccessor.createAllItemIteratorWithTypes(mbox, 200);
    } catch (ZimbraException e) {
      exceptionReceiver.receiveException(e);
      return;
    }

    // Set from the receiver's return value. false stops the loop after the failing item; true
    // moves on to the next row.
    boolean continue_visit = true;

    while (it.hasNext() && continue_visit) {
      ItemInfoWithType itemInfo = it.next();

      try {
        // Rows with negative ids and rows whose type is in mIgnoreTypes are skipped without being
        // loaded.
        if(itemInfo.itemId >= 0 && !mIgnoreTypes.contains(itemInfo.type)) {
          Item mailItem = mbox.getItemById(operationContext, itemInfo.itemId, itemInfo.type);
          Metadata metadata = mZimbraMetadataExtractorFactory.makeMetadataExtractor(mailItem).getMetadata(exceptionReceiver);

          if (!metadataFilter.filterOut(metadata)) {

            visitor.visit(
                metadata,
                new ZimbraContentAccessorFactory(mailItem.getBlob()),
                readInfo
            );
          }
        }
      }
      catch (Throwable e) {
        continue_visit = exceptionReceiver.receiveException(e);
      }
    }
  }

  /**
   * Visits items that are new or modified since the given sequence, excluding mIgnoreTypes.
   * Metadata is built straight from each FullItemInfo row and accountId, without loading the Item
   * through the mailbox. The filter parameter is typed FilterPassAll.
   */
  @Override
  public void visitModifiedItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver, DateSelector dateSelector, FilterPassAll<Metadata> metadataFilter, ZimbraId accountId, int sequence) {
    final ReadInfo readInfo = new ReadInfo() {};

    // This outer catch covers only ZimbraException from getting the mailbox or building the
    // iterator. Per-item failures are handled inside the loop.
    try {
      final Mailbox mbox = mMailboxManager.getMailboxByAccountId(accountId.toString());
      final Iterator<FullItemInfo> it =
              mDatabaseAccessor.createModifiedAndNewFullItemIterator(
                              mbox,
                              sequence,
                              200,
                              mIgnoreTypes);

      boolean continue_visit = true;

      while (it.hasNext() && continue_visit)
      {
        try
        {
          // Advancing sits inside the per-item try, so an error raised by next() also goes through
          // the receiver's continue decision.
          FullItemInfo itemInfo = it.next();
          Metadata metadata = mZimbraMetadataExtractorFactory.makeMetadataExtractor(itemInfo, accountId).getMetadata(exceptionReceiver);

          if (!metadataFilter.filterOut(metadata))
          {
            final ContentAccessorFactory contentAccessorFactory;

            // Content is attached only when the row has both a digest and a locator; otherwise a
            // stub factory is used.
            if(itemInfo.blobDigest != null  && itemInfo.locator != null)
            {
              // The blob comes from the store selected by the row's locator, addressed by mailbox,
              // item id and modContent.
              MailboxBlob mboxBlob = mStoreManager.getStore(itemInfo.locator).getMailboxBlob(
                      mbox,
                      itemInfo.getItemId(),
                      itemInfo.modContent
              );

              // When the blob is missing, the item is fetched again. NoSuchItemException means it
              // was deleted, and continue skips it without reporting. If the item still exists, a
              // BlobNotFoundException with the expected blob path is thrown into the catch below,
              // where the receiver decides whether to go on.
              if (mboxBlob == null) {
                try
                {
                  // the getitem will throw NoSuchItemException if the item was really deleted (marked for deletion or removed)
                  mbox.getItemById(mbox.newOperationContext(), itemInfo.getItemId(), (byte) -1);
                } catch (NoSuchItemException e)
                {
                  continue;
                }

                throw new BlobNotFoundException(mStoreManager.getStore(itemInfo.locator).getBlobPath(mbox.getId(), itemInfo.getItemId(), itemInfo.modContent),
                        mbox.getId(), itemInfo.getItemId());
              }

              // The row's digest and size are copied onto the blob before it is wrapped, so the
              // accessor carries the values from the database row.
              mboxBlob.setDigest(itemInfo.blobDigest).setSize(itemInfo.size);
              contentAccessorFactory = new ZimbraContentAccessorFactory(mboxBlob);
            } else {
              contentAccessorFactory = new StubContentAccessorFactory();
            }
            visitor.visit(
                    metadata,
                    contentAccessorFactory,
                    readInfo
            );

          }
        } catch (Throwable e) {
          continue_visit = exceptionReceiver.receiveException(e);
        }
      }
    } catch (ZimbraException e) {
      exceptionReceiver.receiveException(e);
    }
  }

  /**
   * Always returns an already completed future with an empty list; the clock argument is ignored.
   */
  @Override
  public Future<List<String>, VfsError> getServerConfigurationsList(long clock)
  {
    return new VfsPromise<List<String>>().setSuccess(Collections.<String>emptyList());
  }

  @Override
  public void check(@NotNull CheckType ...checkType) throws OperationBlockingError {

  }

  /**
   * Only SERVER_CONFIG is served, by building the full configuration container with no domain
   * restriction. A ZimbraException becomes a failed future, and any other container type throws
   * RuntimeException.
   */
  @Override
  public Future<Container, VfsError> readContainer(BackupContainerId backupContainerId) {
    if (backupContainerId.getBackupContainerType()
        .equals(BackupContainerType.SERVER_CONFIG)) {
      Promise<Container, VfsError> promise = new VfsPromise<Container>();
      try {
        promise.setSuccess(mZimbraStoreServerConfigurations.buildContainer());
      } catch (ZimbraException e) {
        promise.setFailure(e);
      }
      return promise;
    }
    throw new RuntimeException("Unsupported method readContainer on ZimbraStoreReadOnly.");
  }

  /**
   * Produces a one-entry map keyed by mClock.now(). A build failure is returned as a failed
   * future; exceptionReceiver is not used.
   */
  @Override
  public Future<Map<Long, Container>, VfsError> readAllServerConfigurations(
      ExceptionReceiver exceptionReceiver
  ) {
    Map<Long, Container> map = new HashMap<Long, Container>();
    try {
      map.put(mClock.now(), mZimbraStoreServerConfigurations.buildContainer());
    }
    catch (ZimbraException e) {
      return new VfsPromise<Map<Long, Container>>().setFailure(e);
    }
    return new VfsPromise<Map<Long, Container>>().setSuccess(map);
  }

  /**
   * Same single-entry snapshot as the other overload, but the domain list is passed on to
   * buildContainer for the domain and distribution-list parts.
   */
  @Override
  public Future<Map<Long, Container>, VfsError> readAllServerConfigurations(List<String> domains) {
    Promise<Map<Long, Container>, VfsError> future = new VfsPromise<Map<Long, Container>>();
    Map<Long, Container> map = new HashMap<Long, Container>();
    try {
      map.put(mClock.now(), mZimbraStoreServerConfigurations.buildContainer(domains));
    } catch (ZimbraException e) {
      return future.setFailure(e);
    }
    return future.setSuccess(map);
  }

  @Override
  public boolean canReadAccountScanStatistics() {
    return false;
  }

  @Override
  public boolean canReadStatistics() { return false; }

  /**
   * True matches the SERVER_CONFIG support in readContainer and readAllServerConfigurations.
   */
  @Override
  public boolean canReadServerConfigurations()
  {
    return true;
  }

  @Override
  public String getName() { return STORE_NAME; }

  @Override
  public Directory getRoot() {
    throw new RuntimeException("Unsupported method getRoot on ZimbraStoreReadOnly.");
  }

  @Override
  public StoreInfo getInfo() {
    throw new RuntimeException("Unsupported method getInfo on ZimbraStoreReadOnly");
  }

  /**
   * Each call returns a new BackupLockStub; the same applies to the ZimbraId overload below.
   */
  @Override
  public BackupLock lock(ZimbraItemId zimbraItemId) {
    return new BackupLockStub();
  }

  @Override
  public BackupLock lock(ZimbraId zimbraId) {
    return new BackupLockStub();
  }

  /**
   * Counts accounts through a LocalCountAccountVisitor bound to the local server's name and
   * returns its backup-enabled count. Unlike the visit methods, it surfaces a ZimbraException by
   * wrapping it in a RuntimeException.
   */
  @Override
  public int countLocalAccounts()
  {
    try
    {
      LocalCountAccountVisitor localCountAccountVisitor = new LocalCountAccountVisitor(mProvisioning.getLocalServer().getName());
      mProvisioning.visitAllLocalAccountsNoDefaults(localCountAccountVisitor);
      return localCountAccountVisitor.getNumBackupEnabled();
    }
    catch (ZimbraException ex)
    {
      throw new RuntimeException(ex);
    }
  }
}
