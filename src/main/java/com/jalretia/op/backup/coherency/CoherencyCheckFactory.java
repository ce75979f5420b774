/*
 * Builds a fully wired CoherencyCheck operation for one backup path. create makes a single store
 * accessor and shares it, together with one exception receiver, one statistics object and one
 * feedback provider, among the metadata checkers, the item and account visitors and the digest
 * check, so everything they report lands in the same receiver and counters. checkZimbra, honoured
 * only on the default store, adds validation through a Zimbra accessor. fixBackup swaps the shared
 * no-op corrupted-file handler for one built by the backup-store or export-store factory. An empty
 * or null account list means the whole store is checked, orphaned digests included.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.BackupStatistics;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.CoherencyCheckStatistics;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.ModifiedItemVisitor;
import com.jalretia.backup.v2.legacybackupstore.CorruptedBackupFilesHandlerFactory;
import com.jalretia.backup.v2.legacybackupstore.CorruptedExportFilesHandlerFactory;
import com.jalretia.backup.v2.legacybackupstore.JSONExceptionHandlerFactory;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataExtractorCheckDeletedStateFactory;
import com.jalretia.lib.Container;
import com.jalretia.lib.filters.AccountFilterFactory;
import com.jalretia.op.FeedbackBuilder;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.backup.GenericOperationStopperFactory;
import com.jalretia.op.backup.ZimbraAccessorFactory;
import com.jalretia.op.backup.scan.ScanOperationBackupItemSync;

import java.util.Set;

import org.openzal.zal.MailboxManager;

/**
 * A singleton, but create builds fresh per-operation objects on every call, so the injected
 * collaborators are the only state shared between operations.
 */
@Singleton
public class CoherencyCheckFactory
{
  private final MailboxManager mMailboxManager;
  private final AccountFilterFactory mAccountFilterFactory;
  private final ZimbraAccessorFactory mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final JSONExceptionHandlerFactory mJsonExceptionHandlerFactory;
  private final CorruptedBackupFilesHandlerFactory mCorruptedBackupFilesHandlerFactory;
  private final CorruptedExportFilesHandlerFactory mCorruptedExportFilesHandlerFactory;
  private final DoNothingCorruptedBackupFilesHandler mDoNothingCorruptedBackupFilesHandler;
  private final BackupProperties mBackupProperties;
  private final BackupStatistics mBackupStatistics;
  private final LegacyBackupMetadataPathProvider mLegacyBackupMetadataPathProvider;

  @Inject
  public CoherencyCheckFactory
          (
                  final MailboxManager mailboxManager,
                  final AccountFilterFactory accountFilterFactory,
                  final ZimbraAccessorFactory zimbraAccessorFactory,
                  final LegacyBackupStoreProvider legacyBackupStoreProvider,
                  final JSONExceptionHandlerFactory jsonExceptionHandlerFactory,
                  final CorruptedBackupFilesHandlerFactory corruptedBackupFilesHandlerFactory,
                  final CorruptedExportFilesHandlerFactory corruptedExportFilesHandlerFactory,
                  final DoNothingCorruptedBackupFilesHandler doNothingCorruptedBackupFilesHandler,
                  final BackupProperties backupProperties,
                  final BackupStatistics backupStatistics,
                  final LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider
          )
  {
    mMailboxManager = mailboxManager;
    mAccountFilterFactory = accountFilterFactory;
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mJsonExceptionHandlerFactory = jsonExceptionHandlerFactory;
    mCorruptedBackupFilesHandlerFactory = corruptedBackupFilesHandlerFactory;
    mCorruptedExportFilesHandlerFactory = corruptedExportFilesHandlerFactory;
    mDoNothingCorruptedBackupFilesHandler = doNothingCorruptedBackupFilesHandler;
    mBackupProperties = backupProperties;
    mBackupStatistics = backupStatistics;
    mLegacyBackupMetadataPathProvider = legacyBackupMetadataPathProvider;
  }

  /**
   * accountList may be null or empty to mean every account; origin, accountName and
   * additionalNotificationMails are only passed on to the OperationInfo.
   */
  public CoherencyCheck create( String origin,
                                String accountName,
                                final String backupPath,
                                final Set<String> accountList,
                                final Set<String> additionalNotificationMails,
                                final boolean checkZimbra,
                                final boolean fixBackup
  )
  {
    // Created once per operation and shared by the account visitor, the digest check, the feedback
    // builder and the CoherencyCheck itself.
    final CoherencyCheckStatistics coherencyCheckStatistics = new CoherencyCheckStatistics();
    final OperationInfo operationInfo = new OperationInfo(
            new OperationId(),
            "doCoherencyCheck",
            "Coherency Check",
            ModuleName.BACKUP,
            true,
            true,
            additionalNotificationMails,
            origin,
            accountName,
            new OperationGroupSet( OperationGroup.COHERENCY ),
            true,
            true
    );

    // Every component below reads the checked store through this one accessor.
    final BackupStoreAccessor destinationAccessorWithMetadataStateChecker =
            mLegacyBackupStoreProvider.buildCustomStoreAccessor(
                    backupPath,
                    new LegacyBackupStoreMetadataExtractorCheckDeletedStateFactory()
            );

    final CoherencyCheckMetadataFactory coherencyCheckMetadataFactory;
    // Zimbra validation needs both the flag and the default store; for any other path checkZimbra
    // is ignored.
    if( checkZimbra && mLegacyBackupStoreProvider.isDefaultStore( backupPath ) )
    {
      coherencyCheckMetadataFactory = new CoherencyCheckMetadataValidateZimbraFactory(
              mLegacyBackupMetadataPathProvider,
              mZimbraAccessorFactory.createZimbraAccessor()
      );
    }
    else
    {
      coherencyCheckMetadataFactory = new CoherencyCheckMetadataFactory( mLegacyBackupMetadataPathProvider);
    }

    final CoherencyCheckExceptionReceiver exceptionReceiver;
    // With fixBackup set, the handler depends on the store: the default store gets a handler that
    // also takes a Zimbra accessor, the item sync and the OperationInfo, while other paths get the
    // export handler, which needs only the accessor.
    if( fixBackup )
    {
      // This visitor is given its own EmptyExceptionReceiver rather than the check's receiver.
      final ModifiedItemVisitor modifiedItemVisitor = new ModifiedItemVisitor(
              destinationAccessorWithMetadataStateChecker,
              new EmptyExceptionReceiver(),
              mBackupStatistics
      );

      final ScanOperationBackupItemSync backupItemSync = new ScanOperationBackupItemSync(
              mZimbraAccessorFactory.createZimbraAccessor(),
              destinationAccessorWithMetadataStateChecker,
              modifiedItemVisitor
      );

      final CorruptedBackupFilesHandler corruptedBackupFilesHandler;
      if( mLegacyBackupStoreProvider.isDefaultStore( backupPath ) ) {
        corruptedBackupFilesHandler = mCorruptedBackupFilesHandlerFactory.create(
                destinationAccessorWithMetadataStateChecker,
                mZimbraAccessorFactory.createZimbraAccessor(),
                backupItemSync,
                operationInfo
        );
      }
      else
      {
        corruptedBackupFilesHandler = mCorruptedExportFilesHandlerFactory.create(
                destinationAccessorWithMetadataStateChecker
        );
      }

      // Both branches configure the JSON handler identically with continue-after-exception on;
      // only the corrupted-files handler differs.
      exceptionReceiver =
              new CoherencyCheckExceptionReceiver(
                      corruptedBackupFilesHandler,
                      mJsonExceptionHandlerFactory.create( destinationAccessorWithMetadataStateChecker ).setContinueAfterException( true ),
                      mMailboxManager
              );
    }
    else
    {
      // Without fixBackup the injected no-op handler is used, and it is the same instance for
      // every create call.
      exceptionReceiver =
              new CoherencyCheckExceptionReceiver(
                      mDoNothingCorruptedBackupFilesHandler,
                      mJsonExceptionHandlerFactory.create( destinationAccessorWithMetadataStateChecker ).setContinueAfterException( true ),
                      mMailboxManager
              );
    }

    // The default store accessor is passed separately from the checked one, so a check of a
    // non-default path still has the default store available.
    final BackupStoreAccessor defaultDestinationAccessor = mLegacyBackupStoreProvider.getDefaultStoreAccessor();

    final AccountCounter accountCounter;
    // Null and empty are treated alike. A list of 3 accounts makes count() return 3 without
    // touching the store; with no list, counting is delegated to a BackupAccountCounter over the
    // checked store.
    if( accountList == null || accountList.isEmpty() )
    {
      accountCounter = new BackupAccountCounter( destinationAccessorWithMetadataStateChecker );
    }
    else
    {
      accountCounter = new AccountCounter()
      {
        @Override
        public int count()
        {
          return accountList.size();
        }
      };
    }

    // Feedback is built on demand: the current statistics plus an "errors" value equal to the size
    // of the receiver's exception list at that moment.
    final FeedbackProviderImpl feedbackProvider = new FeedbackProviderImpl
    (
            new FeedbackBuilder()
            {
              @Override
              public Container buildFeedback()
              {
                Container container = coherencyCheckStatistics.getStatistics();
                container.putLong( "errors", exceptionReceiver.getExceptionList().size() );
                return container;
              }
            }
    );

    final CoherencyCheckDigests coherencyCheckDigests;
    // Same condition as the account counter, so orphaned digests are only checked when the whole
    // store is processed.
    if( accountList == null || accountList.size() == 0 )
    {
      coherencyCheckDigests = new CoherencyCheckDigestsImpl(
              destinationAccessorWithMetadataStateChecker.getRoot(),
              exceptionReceiver,
              feedbackProvider,
              coherencyCheckStatistics
      );
    }
    else
    {
      coherencyCheckDigests = new CoherencyCheckDigests()
      {
        public void check( Set<String> usedDigests, NewDigestsListener newDigestsListener )
        {
          // Orphaned digests are not checked when only some accounts are processed.
        }
      };
    }

    // Built from whichever metadata factory was chosen above, with the same accessor and receiver.
    final CoherencyCheckMetadataItem checkMetadataItem = coherencyCheckMetadataFactory.
            buildCheckMetadataItem(destinationAccessorWithMetadataStateChecker, exceptionReceiver);

    // The item visitor is wrapped by the account visitor below and is also handed directly to the
    // CoherencyCheck.
    final CoherencyCheckItemVisitor itemVisitor =
            new CoherencyCheckItemVisitor(
                    checkMetadataItem,
                    destinationAccessorWithMetadataStateChecker,
                    exceptionReceiver,
                    fixBackup
            );

    final CoherencyCheckAccountVisitor accountVisitor =
            new CoherencyCheckAccountVisitor(
                    destinationAccessorWithMetadataStateChecker,
                    exceptionReceiver,
                    itemVisitor,
                    coherencyCheckMetadataFactory.buildCheckMetadataAccount( exceptionReceiver ),
                    coherencyCheckStatistics,
                    fixBackup
            );

    // A fresh NewDigestsListener is created per operation; CoherencyCheckDigests.check receives a
    // listener as an argument rather than holding one.
    CoherencyCheck coherencyCheck = new CoherencyCheck(
            operationInfo,
            defaultDestinationAccessor,
            destinationAccessorWithMetadataStateChecker,
            mLegacyBackupStoreProvider,
            exceptionReceiver,
            new GenericOperationStopperFactory(),
            mAccountFilterFactory.getFilter( accountList ),
            accountCounter,
            coherencyCheckDigests,
            feedbackProvider,
            coherencyCheckStatistics,
            new NewDigestsListener(),
            accountVisitor,
            itemVisitor,
            fixBackup
    );

    return coherencyCheck;
  }
}
