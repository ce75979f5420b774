/*
 * Reads a backup store laid out on a virtual file system under its root:
 * accounts/<id>/account_info and account_stat for accounts, accounts/<id>/items/<two-digit
 * bucket>/<itemId> (optionally with a .del or .tmp suffix) for items, and server/backup_<date>
 * files for server configurations. Each visit method takes a lock from the lock manager keyed by
 * the account or item id string, checks that the file exists and is non-empty, and builds a
 * metadata extractor from the factory with the shared cached maps and the caller's date selector.
 * It then passes the metadata to the visitor together with a content accessor factory: the stub
 * one for accounts and the legacy one for items. Errors are usually handed to the
 * ExceptionReceiver instead of thrown, and in bulk walks the receiver's boolean answer decides
 * whether the walk goes on. Server configuration, scan statistics and store checks are delegated
 * to helper objects built on the same root.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupContainerId;
import com.jalretia.backup.v2.BackupContainerType;
import com.jalretia.backup.v2.BackupLock;
import com.jalretia.backup.v2.BackupStoreLockManager;
import com.jalretia.backup.v2.BackupStoreReadOnly;
import com.jalretia.backup.v2.CachedMap;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataImpl;
import com.jalretia.backup.v2.MetadataVisitor;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.SpaceThresholdProvider;
import com.jalretia.backup.v2.StoreInfo;
import com.jalretia.backup.v2.StubContentAccessorFactory;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.EmptyBackupAccount;
import com.jalretia.lib.Error.InvalidBackupFileError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.UnableToFindAccountItemInPathError;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.op.backup.MetadataHasNoStatesException;
import com.jalretia.utils.ExceptionReceiver;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.Filter;

/**
 * Read-only BackupStoreReadOnly over the legacy directory layout; it never writes to the store,
 * and every path it touches is resolved from the file system root captured at construction.
 */
public class LegacyBackupStoreReadOnly implements BackupStoreReadOnly
{

  public static final  String                                      ACCOUNTS_DIR      = "accounts";
  public static final  String                                      ITEMS_DIR         = "items";
  public static final  String                                      SERVER_DIR        = "server";
  public static final  String                                      ACCOUNT_FILE      = "account_info";
  public static final  String                                      ACCOUNT_STAT      = "account_stat";
  /**
   * Pattern parsed from server configuration file names after the "backup_" prefix in
   * getServerConfigurationsList; it has no time zone field, so SimpleDateFormat reads it in the
   * JVM default zone.
   */
  public static final  String                                      SERVER_CONF_DATE_FORMAT = "dd_MM_yy#HH_mm_ss";
  /**
   * Suffixes on item file names: _visitItems strips .tmp always and .del only when deleted items
   * are requested, and getItemFileById falls back to the .del name when the plain file is absent.
   */
  public static final  String                                      TMP_EXT           = ".tmp";
  public static final  String                                      DEL_EXT           = ".del";
  public static final  String                                      CORRUPTED_METADATA = "corruptedMetadata";
  public static final  String                                      ORPHANED_BLOBS = "orphanedBlobs";
  protected final      Directory                                   mBackupDir;
  private final        LegacyBackupStoreChecksExecutor             mBackupStoreChecksExecutor;
  private final        ZxVFS                                       mFileSystem;
  private final        LegacyBackupStoreMetadataExtractorFactory   mMetadataExtractorFactory;
  private final        BackupStoreLockManager                      mLockManager;
  protected final      LimitedMetadataReader                       mLimitedMetadataReader;
  private final        LegacyBackupStoreContentAccessorFactory     mContentAccessorFactory;
  private final        StubContentAccessorFactory                  mStubContentAccessorFactory;
  /**
   * Both caches are handed to every extractor the factory builds, so state they hold is shared
   * across visits and threads using this store; this class only passes them on and never reads or
   * clears them.
   */
  protected final      CachedMap<ZimbraId, Metadata>               mAccountsMetadata;
  protected final      CachedMap<ZimbraItemId, Metadata>           mItemsMetadata;
  protected final      ConfigAccessor                              mConfigAccessor;
  private final        DateSelector                                mMostRecentDateSelector;
  /**
   * Assigned only in the constructor; it reads server configuration files from the same root
   * directory.
   */
  private LegacyBackupStoreServerConfiguration                     mLegacyStoreServerConfigurations;

  /**
   * Convenience constructor that supplies the default metadata extractor factory.
   */
  public LegacyBackupStoreReadOnly(
      ZxVFS fileSystem,
      SpaceThresholdProvider spaceThresholdProvider,
      ConfigAccessor configAccessor,
      BackupStoreLockManager lockManager,
      LimitedMetadataReader limitedMetadataReader
  )
  {
    this(
        fileSystem,
        spaceThresholdProvider,
        configAccessor,
        new LegacyBackupStoreMetadataExtractorFactoryImpl(),
        lockManager,
        limitedMetadataReader
    );
  }

  /**
   * Full constructor; the injectable extractor factory decides how account and item files are
   * turned into Metadata.
   */
  public LegacyBackupStoreReadOnly(
      ZxVFS fileSystem,
      SpaceThresholdProvider spaceThresholdProvider,
      ConfigAccessor configAccessor,
      LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory,
      BackupStoreLockManager lockManager,
      LimitedMetadataReader limitedMetadataReader
  )
  {
    mFileSystem = fileSystem;
    mMetadataExtractorFactory = metadataExtractorFactory;
    mLockManager = lockManager;
    mLimitedMetadataReader = limitedMetadataReader;

    // The VFS root is the backup directory itself, so ACCOUNTS_DIR and SERVER_DIR are resolved
    // directly under it.
    mBackupDir = mFileSystem.getRoot();
    mAccountsMetadata = new CachedMap<>();
    mItemsMetadata = new CachedMap<>();
    mConfigAccessor = configAccessor;
    mBackupStoreChecksExecutor = new LegacyBackupStoreChecksExecutor(spaceThresholdProvider, configAccessor, mFileSystem);
    mContentAccessorFactory = new LegacyBackupStoreContentAccessorFactory(mBackupDir);
    mStubContentAccessorFactory = new StubContentAccessorFactory();
    mLegacyStoreServerConfigurations = new LegacyBackupStoreServerConfiguration(mBackupDir);
    mMostRecentDateSelector = new MostRecentDateSelector();
  }

  /**
   * Visits one account's metadata. The lock is taken before the try block, so a failure to lock
   * propagates to the caller, while everything after it, including the missing-file case, goes to
   * the receiver, and the lock is always released.
   */
  @Override
  public void visitAccountById(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId
  )
  {

    File file = mBackupDir.resolveDirectory(ACCOUNTS_DIR)
                          .resolveDirectory(accountId.toString())
                          .resolveFile(ACCOUNT_FILE);

    File file_stat = mBackupDir.resolveDirectory(ACCOUNTS_DIR)
                               .resolveDirectory(accountId.toString())
                               .resolveFile(ACCOUNT_STAT);

    BackupLock lock = lock(accountId);

    try
    {
      // An account file of zero bytes is reported as MetadataHasNoStatesException and the visitor
      // is not called.
      if (file.size().syncAndGet() == 0)
      {
        throw new MetadataHasNoStatesException(accountId.getId());
      }
      if (file.exists().syncAndGet())
      {
        LegacyBackupStoreMetadataExtractor <ZimbraId> extractor = mMetadataExtractorFactory.buildAccountMetadataExtractor(
            accountId,
            mAccountsMetadata,
            file,
            file_stat,
            dateSelector,
            mLimitedMetadataReader
        );

        Metadata metadata;
        try
        {
          // If extraction fails, the error is reported and an empty MetadataImpl keyed by the
          // account id is visited instead, so the visitor still sees the account.
          metadata = extractor.getMetadata(exceptionReceiver);
        } catch(Exception e)
        {
          exceptionReceiver.receiveException(e);
          metadata = new MetadataImpl(accountId.toString());
        }
        String mail = ZEUtils.getAccountNameFromMetadata(metadata);

        // The log context is opened only when an account name was found, and the finally block
        // below closes it under the same condition so begin and end stay paired.
        if (!mail.isEmpty())
        {
          LogContext logContext = CurrentLogContext.begin();
          logContext.setAccountName(mail);
          logContext.freeze();
        }

        try
        {
          visitor.visit(metadata, mStubContentAccessorFactory, new ReadInfo()
          {});
        } catch(Exception e)
        {
          exceptionReceiver.receiveException(e);
        } finally
        {
          if (!mail.isEmpty())
          {
            CurrentLogContext.end();
          }
        }
      } else
      {
        exceptionReceiver.receiveException(new UnableToFindAccountInPathError(accountId.getId(), file.getPath().toString()));
      }
    } catch(Exception e)
    {
      exceptionReceiver.receiveException(e);
    } finally
    {
      lock.unlock();
    }
  }

  /**
   * Like visitAccountById, but a missing account_info file makes the visitor receive an empty
   * MetadataImpl instead of an error. Extraction errors are not replaced here: they skip the visit
   * and go to the receiver. No log context is set.
   */
  @Override
  public void visitAccountByIdIgnoreNotFound(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId
  )
  {

    ReadInfo readInfo = new ReadInfo()
    {};

    try
    {

      File file = mBackupDir.resolveDirectory(ACCOUNTS_DIR)
                            .resolveDirectory(accountId.toString())
                            .resolveFile(ACCOUNT_FILE);

      File file_stat = mBackupDir.resolveDirectory(ACCOUNTS_DIR)
                                 .resolveDirectory(accountId.toString())
                                 .resolveFile(ACCOUNT_STAT);

      // Taken inside the outer try, so a locking failure is also reported to the receiver.
      BackupLock lock = lock(accountId);

      try
      {
        if (file.exists().syncAndGet())
        {
          if (file.size().syncAndGet() == 0)
          {
            throw new MetadataHasNoStatesException(accountId.getId());
          }
          LegacyBackupStoreMetadataExtractor <ZimbraId> extractor = mMetadataExtractorFactory.buildAccountMetadataExtractor(
              accountId,
              mAccountsMetadata,
              file,
              file_stat,
              dateSelector,
              mLimitedMetadataReader
          );
          visitor.visit(extractor.getMetadata(exceptionReceiver), mStubContentAccessorFactory, readInfo);
        } else
        {
          visitor.visit(new MetadataImpl(accountId.toString()), mStubContentAccessorFactory, readInfo);
        }
      } finally
      {
        lock.unlock();
      }
    } catch(Exception e)
    {
      exceptionReceiver.receiveException(e);
    }
  }

  /**
   * Walks every subdirectory of accounts, treating each directory name as an account id, and
   * visits the metadata that passes the filter. A missing or empty account_info is reported and
   * skipped without asking the receiver whether to continue; only failures in extraction,
   * filtering or visiting use the receiver's return value to stop the walk.
   */
  @Override
  public void visitAccounts(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter <Metadata> metadataFilter
  )
  {

    Directory accounts = mBackupDir.resolveDirectory(ACCOUNTS_DIR);

    try
    {
      if (accounts.exists().syncAndGet())
      {
        ReadInfo readInfo = new ReadInfo()
        {};

        Iterator <Directory> directoryIterator = accounts.directoryIterator().syncAndGet();

        boolean continue_visit = true;

        while (directoryIterator.hasNext() && continue_visit)
        {
          Directory accountDirectory = directoryIterator.next();
          ZimbraId accountId = new ZimbraId(accountDirectory.getName());

          File account_info = accountDirectory.resolveFile(ACCOUNT_FILE);
          if (!account_info.exists().syncAndGet())
          {
            exceptionReceiver.receiveException(new EmptyBackupAccount(accountId));
            continue;
          }

          if (account_info.size().syncAndGet() == 0)
          {
            exceptionReceiver.receiveException(new MetadataHasNoStatesException(accountId.getId()));
            continue;
          }

          // The extractor is built before the lock is taken, and the lock covers only extraction,
          // filtering and visiting.
          LegacyBackupStoreMetadataExtractor <ZimbraId> extractor = mMetadataExtractorFactory.buildAccountMetadataExtractor(
              accountId,
              mAccountsMetadata,
              accountDirectory.resolveFile(ACCOUNT_FILE),
              accountDirectory.resolveFile(ACCOUNT_STAT),
              dateSelector,
              mLimitedMetadataReader
          );

          // Starts empty so that, if extraction throws before a name is known, the finally block
          // does not end a log context that was never begun.
          String mail = "";

          BackupLock lock = lock(accountId);

          try
          {
            Metadata metadata = extractor.getMetadata(exceptionReceiver);
            mail = ZEUtils.getAccountNameFromMetadata(metadata);
            if (!mail.isEmpty())
            {
              LogContext logContext = CurrentLogContext.begin();
              logContext.setAccountName(mail);
              logContext.freeze();
            }
            if (!metadataFilter.filterOut(metadata))
            {
              visitor.visit(metadata, mStubContentAccessorFactory, readInfo);
            }
          } catch(Exception e)
          {
            continue_visit = exceptionReceiver.receiveException(e);
          } finally
          {
            lock.unlock();
            if (!mail.isEmpty())
            {
              CurrentLogContext.end();
            }
          }

        }
      }
    } catch(VfsError vfsError)
    {
      exceptionReceiver.receiveException(vfsError);
    }
  }

  /**
   * Visits one item's metadata through the legacy content accessor. getItemFileById falls back to
   * the .del file, so a deleted item is still found when only that file exists. A missing account
   * directory, a missing item file or an empty file are all reported to the receiver rather than
   * thrown.
   */
  @Override
  public void visitItemById(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraItemId itemId
  )
  {
    BackupLock lock = lock(itemId);
    try
    {
      File file = getItemFileById(itemId);

      ReadInfo readInfo = new ReadInfo()
      {};
      if (!file.exists().syncAndGet())
      {
        throw new UnableToFindAccountItemInPathError(
            String.valueOf(itemId.getItemId()),
            itemId.getAccountId().toString(),
            file.getName(),
            file.getPath().toString()
        );
      }
      if (file.size().syncAndGet() == 0)
      {
        throw new MetadataHasNoStatesException(itemId.toString());
      }
      LegacyBackupStoreMetadataExtractor <ZimbraItemId> extractor = mMetadataExtractorFactory.buildItemMetadataExtractor(
          itemId,
          mItemsMetadata,
          file,
          dateSelector,
          mLimitedMetadataReader
      );

      visitor.visit(extractor.getMetadata(exceptionReceiver), mContentAccessorFactory, readInfo);
    } catch(Exception e)
    {
      exceptionReceiver.receiveException(e);
    } finally
    {
      lock.unlock();
    }
  }

  /**
   * Like visitItemById, but a missing item file makes the visitor receive an empty MetadataImpl
   * keyed by the item id. A missing account directory is rethrown to the caller instead of
   * reported, so callers can tell that case apart.
   */
  @Override
  public void visitItemByIdIgnoreNotFound(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraItemId itemId
  ) throws UnableToFindAccountInPathError
  {

    BackupLock lock = lock(itemId);

    try
    {

      File file = getItemFileById(itemId);

      ReadInfo readInfo = new ReadInfo()
      {};

      if (file.exists().syncAndGet())
      {
        if (file.size().syncAndGet() == 0)
        {
          throw new MetadataHasNoStatesException(itemId.toString());
        }
        LegacyBackupStoreMetadataExtractor <ZimbraItemId> extractor = mMetadataExtractorFactory.buildItemMetadataExtractor(
            itemId,
            mItemsMetadata,
            file,
            dateSelector,
            mLimitedMetadataReader
        );

        visitor.visit(extractor.getMetadata(exceptionReceiver), mContentAccessorFactory, readInfo);
      } else
      {
        visitor.visit(new MetadataImpl(itemId.toString()), mContentAccessorFactory, readInfo);
      }

    } catch(UnableToFindAccountInPathError e)
    {
      throw e;
    } catch(Exception e)
    {
      exceptionReceiver.receiveException(e);
    } finally
    {
      lock.unlock();
    }
  }

  /**
   * Shared walk for visitItems and visitItemsSkipDeleted over every bucket directory and file
   * under the account's items directory. Missing or empty files are skipped silently. Because both
   * loops test continue_visit, a false answer from the receiver stops the whole walk, not just the
   * current bucket.
   */
  private void _visitItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter <Metadata> metadataFilter,
      ZimbraId accountId,
      boolean includeDeleted
  )
  {
    Directory itemsDir = mBackupDir.resolveDirectory(ACCOUNTS_DIR)
                                   .resolveDirectory(accountId.getId())
                                   .resolveDirectory(ITEMS_DIR);
    try
    {
      if (itemsDir.exists().syncAndGet())
      {

        Iterator <Directory> itemsDirs = itemsDir.directoryIterator().syncAndGet();
        ReadInfo readInfo = new ReadInfo()
        {};

        boolean continue_visit = true;
        while (itemsDirs.hasNext() && continue_visit)
        {
          Directory dir = itemsDirs.next();
          Iterator <File> fileIterator = dir.fileIterator().syncAndGet();

          while (fileIterator.hasNext() && continue_visit)
          {
            File itemFile = fileIterator.next();
            if (!itemFile.exists().syncAndGet() ||
                itemFile.size().syncAndGet() == 0)
              continue;

            int itemId;
            String fileName = itemFile.getName();
            try
            {
              // The id is the file name without its suffix: with includeDeleted true, "1234.del"
              // gives 1234, otherwise it is skipped; "1234.tmp" always gives 1234; a name that is
              // not a number is logged and reported as InvalidBackupFileError, then skipped.
              if (fileName.endsWith(DEL_EXT))
              {
                if (includeDeleted)
                  itemId = Integer.valueOf(fileName.replaceAll(DEL_EXT, ""));
                else
                  continue;
              } else if (fileName.endsWith(TMP_EXT))
              {
                itemId = Integer.valueOf(fileName.replaceAll(TMP_EXT, ""));
              } else
              {
                itemId = Integer.valueOf(fileName);
              }
            }
            catch (NumberFormatException e)
            {
              ZELog.backup.warn(Utils.exceptionToString(e));
              exceptionReceiver.receiveException(new InvalidBackupFileError(itemFile.getPath()));
              continue;
            }

            ZimbraItemId zimbraItemId = new ZimbraItemId(accountId, itemId);

            BackupLock lock = lock(zimbraItemId);

            try
            {
              LegacyBackupStoreMetadataExtractor <ZimbraItemId> extractor = mMetadataExtractorFactory.buildItemMetadataExtractor(
                  zimbraItemId,
                  mItemsMetadata,
                  itemFile,
                  dateSelector,
                  mLimitedMetadataReader
              );

              Metadata metadata;
              try
              {
                // An extraction failure here is only logged, not sent to the receiver; the visitor
                // gets an empty MetadataImpl named "<accountId>/<itemId>", still subject to the
                // filter.
                metadata = extractor.getMetadata(exceptionReceiver);
              } catch(Exception e)
              {
                ZELog.backup.warn(Utils.exceptionToString(e));
                metadata = new MetadataImpl(accountId.toString() + "/" + itemId);
              }
              try
              {
                if (!metadataFilter.filterOut(metadata))
                {
                  visitor.visit(metadata, mContentAccessorFactory, readInfo);
                }
              } catch(Exception e)
              {
                //Catching exceptions for the visitor.
                continue_visit = exceptionReceiver.receiveException(e);
              }
            } finally
            {
              // Released per item, so only one item lock is held at a time during the walk.
              lock.unlock();
            }
          }
        }
      }
    } catch(VfsError e)
    {
      exceptionReceiver.receiveException(e);
    }
  }

  @Override
  public void visitItemsSkipDeleted(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      org.openzal.zal.lib.Filter <Metadata> metadataFilter,
      ZimbraId accountId
  )
  {
    // Passes includeDeleted=false, so files ending in .del are not visited.
    _visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId, false);
  }

  @Override
  public void visitItems(MetadataVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector, org.openzal.zal.lib.Filter <Metadata> metadataFilter, ZimbraId accountId)
  {
    // Passes includeDeleted=true, so items stored under .del names are visited as well.
    _visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId, true);
  }

  @Override
  public void visitModifiedItems(
      MetadataVisitor metadataVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      FilterPassAll <Metadata> metadataFilterPassAll,
      ZimbraId accountId,
      int sequence
  )
  {
    // This store does not implement sequence-based change tracking; every call fails.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the names of server configuration files whose embedded date is at or before clock, in
   * milliseconds. A name containing "backup" has its first 7 characters (the length of "backup_")
   * cut off and the rest parsed with SERVER_CONF_DATE_FORMAT. The promise is completed before it
   * is returned.
   */
  @Override
  public Future <List <String>, VfsError> getServerConfigurationsList(long clock)
  {
    Promise <List <String>, VfsError> promise = new VfsPromise <>();
    List <String> list = new ArrayList <>();
    DateFormat format = new SimpleDateFormat(SERVER_CONF_DATE_FORMAT);
    Directory serverDir = mBackupDir.resolveDirectory(SERVER_DIR);

    Iterator <File> iterator;
    try
    {
      iterator = serverDir.fileIterator().syncAndGet();
    } catch(VfsError e)
    {
      return promise.setFailure(e);
    }
    while (iterator.hasNext())
    {
      File file = iterator.next();
      String dateString = file.getName();
      // Any matching name that does not parse fails the whole result; nothing collected so far is
      // returned.
      if (dateString.contains("backup"))
      {
        dateString = dateString.substring("backup_".length());
        try
        {
          Date date = format.parse(dateString);
          if (file.exists().syncAndGet() &&
              date.getTime() <= clock)
          {
            // The full file name is kept, not the parsed date, and the list follows the iterator's
            // order.
            list.add(file.getName());
          }
        } catch(VfsError e)
        {
          return promise.setFailure(e);
        } catch(ParseException e)
        {
          promise.setFailure(e);
          return promise;
        }
      }
    }
    promise.setSuccess(list);
    return promise;
  }

  /**
   * Same path as the one the visit methods build, but here the segment comes from getId() rather
   * than toString().
   */
  protected File getAccountInfoFile(ZimbraId zimbraId)
  {
    return mBackupDir.resolveDirectory(ACCOUNTS_DIR)
                     .resolveDirectory(zimbraId.getId())
                     .resolveFile(ACCOUNT_FILE);
  }

  /**
   * Resolves the plain file, using the .del file only if the plain one is absent and the .del one
   * exists.
   */
  protected File getItemFileById(ZimbraItemId itemId) throws VfsError, UnableToFindAccountInPathError
  {
    return getItemFileById(itemId, false);
  }

  /**
   * Builds accounts/<account>/items/<bucket>/<itemId>, where the bucket is the last two digits of
   * the id, with a single digit padded by a leading zero: item 1234 goes to "34", item 7 to "07".
   * Throws if the account directory is missing. If the plain file is absent, the .del file is
   * returned when deleted is true or it exists; otherwise the absent plain file is returned, and
   * callers' exists checks handle it.
   */
  protected File getItemFileById(ZimbraItemId itemId, boolean deleted) throws VfsError, UnableToFindAccountInPathError
  {
    File file;
    String itemIdString = String.valueOf(itemId.getItemId());

    String itemDir;
    if (itemIdString.length() > 1)
    {
      itemDir = itemIdString.substring(itemIdString.length() - 2, itemIdString.length());
    } else
    {
      itemDir = "0" + itemIdString.charAt(itemIdString.length() - 1);
    }
    String fileName = String.valueOf(itemId.getItemId());
    Directory accountDirectory = mBackupDir.resolveDirectory(ACCOUNTS_DIR)
                                           .resolveDirectory(itemId.getAccountId()
                                                                   .toString());
    if (!accountDirectory.exists().syncAndGet())
      throw new UnableToFindAccountInPathError(itemId.getAccountId().toString(), accountDirectory.getPath()
                                                                                                 .toString());

    Directory directory = accountDirectory.resolveDirectory(ITEMS_DIR)
                                          .resolveDirectory(itemDir);
    file = directory.resolveFile(fileName);
    if (!file.exists()
             .syncAndGet())
    {
      File itemFileDel = directory.resolveFile(fileName + DEL_EXT);
      if (deleted || itemFileDel.exists()
                                .syncAndGet())
      {
        file = itemFileDel;
      }
    }

    return file;
  }

  /**
   * Runs the requested checks in argument order; the first check that throws
   * OperationBlockingError stops the ones after it.
   */
  @Override
  public void check(@NotNull CheckType... checkType) throws OperationBlockingError
  {
    for (CheckType check : checkType)
    {
      mBackupStoreChecksExecutor.check(check);
    }
  }

  /**
   * SERVER_CONFIG containers are read by their date from the server configuration helper; every
   * other container type is read as scan statistics through a helper built for each call.
   */
  @Override
  public Future <Container, VfsError> readContainer(BackupContainerId backupContainerId)
  {
    if (backupContainerId.getBackupContainerType()
                         .equals(BackupContainerType.SERVER_CONFIG))
    {
      return mLegacyStoreServerConfigurations.read(backupContainerId.getDate());
    } else
    {
      return new LegacyBackupStoreScanStatistics(mBackupDir, backupContainerId).read();
    }
  }

  @Override
  public Future <Map <Long, Container>, VfsError> readAllServerConfigurations(ExceptionReceiver exceptionReceiver)
  {
    return mLegacyStoreServerConfigurations.readAllServerConfigurationFiles(exceptionReceiver);
  }

  @Override
  public Future <Map <Long, Container>, VfsError> readAllServerConfigurations(List <String> domains)
  {
    // Reading configurations filtered by domain fails on every call in this store.
    throw new RuntimeException("Unsupported operation.");
  }

  /**
   * These capability flags are constant; this store always reports that it can read scan
   * statistics, statistics and server configurations.
   */
  @Override
  public boolean canReadAccountScanStatistics()
  {
    return true;
  }

  @Override
  public boolean canReadStatistics()
  {
    return true;
  }

  @Override
  public boolean canReadServerConfigurations()
  {
    return true;
  }

  @Override
  public String getName()
  {
    return mBackupDir.getPath()
                     .toString();
  }

  @Override
  public Directory getRoot()
  {
    return mBackupDir;
  }

  @Override
  public StoreInfo getInfo()
  {
    // A new info object wrapping this store is created on each call.
    return new LegacyBackupStoreInfo(this);
  }

  /**
   * Locks by a raw string. The ZimbraId and ZimbraItemId overloads below lock by toString() on the
   * same manager, so all three share one key space.
   */
  public BackupLock lock(String v3AccountId)
  {
    return mLockManager.lock(v3AccountId);
  }

  @Override
  public BackupLock lock(ZimbraItemId zimbraItemId)
  {
    return mLockManager.lock(zimbraItemId.toString());
  }

  @Override
  public BackupLock lock(ZimbraId zimbraId){
    return mLockManager.lock(zimbraId.toString());
  }

  /**
   * Counts every subdirectory of accounts, including ones without account_info that visitAccounts
   * would report as EmptyBackupAccount. A VFS failure while listing becomes
   * OperationBlockingError.
   */
  @Override
  public int countLocalAccounts() throws OperationBlockingError
  {
    try
    {
      Directory accounts = mBackupDir.resolveDirectory(ACCOUNTS_DIR);
      Iterator <Directory> accountsIterator = accounts.directoryIterator().syncAndGet();
      int accountCount = 0;
      while(accountsIterator.hasNext()){
        ++accountCount;
        accountsIterator.next();
      }

      return accountCount;
    } catch(VfsError vfsError)
    {
      throw new OperationBlockingError(vfsError);
    }
  }

}
