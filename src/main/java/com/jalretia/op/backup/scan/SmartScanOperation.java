/*
 * Runs a smart scan of a backup store against the mail server's accounts. The constructor reads or
 * creates ScanStatistics, wraps the destination accessor, and builds the exception receiver,
 * account filters and both visitor chains. One statistics instance is shared by the wrapper,
 * receiver, filters, feedback and visitors. exec checks the destination, initializing it first
 * when allowed. It then visits accounts held in the backup store before visiting backup-enabled
 * server accounts, checking the receiver after each pass. Finally it writes the server
 * configuration and records success in the regular or deep scan statistics.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.backup.v2.ServerConfig;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.filters.FilterBackupEnabledAccounts;
import com.jalretia.lib.filters.FilterDeletedAccounts;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackBuilder;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.FilterBackupEnabledAccountsWithStatisticsUpdate;
import com.jalretia.op.backup.FilterDeletedAccountsFactory;
import com.jalretia.op.backup.FilterDeletedItemsFactory;
import com.jalretia.op.backup.JSONExceptionHandlerTryToFixBackupFile;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.backup.ZimbraAccessorFactory;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class SmartScanOperation extends BaseOperation {

  public static final  String                                 OPERATION_NAME               = "SmartScan";
  /**
   * Read by ScanOperationExceptionReceiver as the starting limit for its trivial I/O error
   * handler.
   */
  public static final  int                                    DEFAULT_MAX_TRIVIAL_ALLOWED  = 100;
  private final        BackupStoreReadOnlyAccessor            mZimbraAccessor;
  private final        SmartScanOperationStoreAccessorWrapper mDestinationAccessor;
  private final        FeedbackProviderImpl                   mFeedbackProvider;
  private final        GenericOperationStopper                mOperationStopper;
  private final        DateSelector                           mMostRecentDateSelector;
  private final        ScanVisitorFactory                     mScanVisitorFactory;
  private final        boolean                                mCanInitializeBackup;
  private final        FilterDeletedAccounts                  mFilterDeletedAccounts;
  private final        ScanOperationExceptionReceiver         mExceptionReceiver;
  private final        BackupAccountVisitor                   mDeleteAccountVisitor;
  private final        FilterBackupEnabledAccountsWithStatisticsUpdate     mFilterBackupEnabledAccounts;
  private final        ScanStatistics                         mScanStatistics;
  private final        BackupAccountVisitor                   mBackupAccountZimbraVisitor;
  private final        boolean                                mDeep;

  /**
   * Passed unchanged to both notification builder factories below; its placeholders name
   * statistics fields.
   */
  public static final String sProgressTemplate = " -- \n Account scanned:                  ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n" +
                                                 " Account updated/new:              ${0,numUpAccounts}/${0,numNewAccounts}\n" +
                                                 " Item scanned:                     ${0,numCheckedItems}\n" +
                                                 " Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n";

  public SmartScanOperation(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      OperationStopperFactory operationStopperFactory,
      ZimbraAccessorFactory zimbraAccessorFactory,
      BackupStoreAccessor destinationAccessor,
      MostRecentDateSelector mostRecentDateSelector,
      String origin,
      String requesterAddress,
      Set<String> additionalNotificationAddresses,
      FilterDeletedAccountsFactory filterDeletedAccountsFactory,
      FilterDeletedItemsFactory filterDeletedItemsFactory,
      ScanVisitorFactory scanVisitorFactory,
      boolean canInitializeBackup,
      JSONExceptionHandlerTryToFixBackupFile jsonExceptionHandler,
      boolean deep) {

    // Each operation gets a fresh OperationId and belongs to the BACKUP, SCAN and SMART_SCAN
    // groups.
    super(
        new OperationInfo(
            new OperationId(),
            OPERATION_NAME,
            "Smart Scan",
            ModuleName.BACKUP,
            true,
            true,
            additionalNotificationAddresses,
            origin,
            requesterAddress,
            new OperationGroupSet( OperationGroup.BACKUP, OperationGroup.SCAN, OperationGroup.SMART_SCAN ),
            true,
            false
        )
    );

    this.mMostRecentDateSelector = mostRecentDateSelector;
    this.mScanVisitorFactory = scanVisitorFactory;
    this.mCanInitializeBackup = canInitializeBackup;
    // Must follow super, because the stopper is keyed on the id created there.
    this.mOperationStopper = operationStopperFactory.createOperationStopper( getOperationInfo().getId() );
    this.mZimbraAccessor = zimbraAccessorFactory.createZimbraAccessor();
    this.mDeep = deep;

    // The builder reads mScanStatistics only when feedback is built, not when this provider is
    // created; the field is assigned further down this constructor.
    this.mFeedbackProvider = new FeedbackProviderImpl(
        new FeedbackBuilder() {
          @Override
          public Container buildFeedback() {
            return mScanStatistics.getStatistics();
          }
        }
    );

    ScanStatistics scanStatistics;
    // Any exception while reading stored statistics falls back to a new, empty ScanStatistics
    // rather than failing construction.
    try {
        scanStatistics = destinationAccessor.readScanStatistics();
    }
    catch(Exception e){
        scanStatistics = new ScanStatistics();
    }

    this.mScanStatistics = scanStatistics;
    // From here on the wrapper is used for every destination access, including by the receiver,
    // filters and visitors built below.
    this.mDestinationAccessor = new SmartScanOperationStoreAccessorWrapper( this, destinationAccessor, mScanStatistics );
    mScanStatistics.setBackupPath(mDestinationAccessor.getName());
    // The backup path is set before reset is called on the statistics.
    mScanStatistics.reset();

    this.mExceptionReceiver = new ScanOperationExceptionReceiver(
        mDestinationAccessor,
        mScanStatistics,
        mailboxManager,
        jsonExceptionHandler
    );

    FilterBackupEnabledAccounts filterBackupEnabledAccounts     = new FilterBackupEnabledAccounts( provisioning );
    this.mFilterBackupEnabledAccounts = new FilterBackupEnabledAccountsWithStatisticsUpdate( filterBackupEnabledAccounts, mScanStatistics );
    // The deleted-account filter shares the receiver and statistics, so its errors and counts end
    // up with this operation.
    this.mFilterDeletedAccounts = filterDeletedAccountsFactory.createFilter( mExceptionReceiver, mScanStatistics );
    this.mDeleteAccountVisitor = mScanVisitorFactory.buildDeletedAccountVisitor( mDestinationAccessor );
    // Both visitor chains are built once here and reused by exec.
    this.mBackupAccountZimbraVisitor = mScanVisitorFactory.buildZimbraAccountScanVisitor( mDestinationAccessor,
                                                                                          mZimbraAccessor, mOperationStopper, mFeedbackProvider, mScanStatistics, getOperationInfo(), mExceptionReceiver, mDeep );
  }

  @NotNull
  @Override
  public Container exportParameters() {
      // Only the notification addresses, origin, requester and deep flag are exported;
      // canInitializeBackup and the injected collaborators are not.
      Container container = new ContainerImpl();
      OperationInfo operationInfo = getOperationInfo();

      container.putListString("additionalNotificationAddresses", operationInfo.getAdditionalNotificationAddresses());
      container.putString("origin", operationInfo.getOrigin());
      container.putString("requesterAddress", operationInfo.getRequesterAddress());
      container.putBoolean("isDeep", mDeep);

      return container;
  }

  @NotNull
  @Override
  public FeedbackProvider getFeedbackProvider() {
    return mFeedbackProvider;
  }

  @NotNull
  @Override
  public OperationStopper getOperationStopper() {
    return mOperationStopper;
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory( SeverityLevel severityLevel ) {
    // A new factory is created per call, reading the destination root path at that moment.
    return new SmartScanOperationNotificationBuilderFactory(
        this,
        sProgressTemplate,
        mExceptionReceiver,
        mScanStatistics,
        mDestinationAccessor.getRoot().getPath().toString(),
        severityLevel
    );
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData) {
    return new SmartScanOperationNotificationForFeedbackBuilderFactory(
        this,
        sProgressTemplate,
        mExceptionReceiver,
        mScanStatistics,
        mDestinationAccessor.getRoot().getPath().toString(),
        includeSensitiveData
    );
  }

  @Override
  public void exec() throws OperationBlockingError {
    // The log context is ended in the finally block, so it is closed on every exit, including when
    // an OperationBlockingError escapes.
    CurrentLogContext.begin().setOperation( this ).freeze();
    try {
      // The lock is checked before any initialization or other check.
      mDestinationAccessor.check( CheckType.LOCK );

      // When initialization is allowed it runs and waits to finish, and the CONSISTENCY check is
      // then skipped; otherwise CONSISTENCY is checked along with the rest.
      if( mCanInitializeBackup ) {
          try {
              mDestinationAccessor.initialize().syncAndGet();
          }
          catch( VfsError ex ){
              // A VfsError while initializing becomes UnableToWriteOnFolderError naming the root
              // path, with the original kept as its cause.
              UnableToWriteOnFolderError newEx = new UnableToWriteOnFolderError(mDestinationAccessor.getRoot().getPath().toString());
              newEx.initCause(ex);
              throw newEx;
          }
        mDestinationAccessor.check( CheckType.READ,
                                    CheckType.WRITE,
                                    CheckType.THRESHOLD,
                                    CheckType.CASE_SENSITIVE );
      }
      else{
        mDestinationAccessor.check( CheckType.CONSISTENCY,
                                    CheckType.READ,
                                    CheckType.WRITE,
                                    CheckType.THRESHOLD,
                                    CheckType.CASE_SENSITIVE );
      }
      // A RuntimeException while counting is only logged as a warning; the scan continues and the
      // count is left unset.
      try {
          mScanStatistics.setCountLocalActiveAccounts(mZimbraAccessor.countLocalActiveAccounts());
      }catch (RuntimeException e){
          ZELog.backup.warn(Utils.exceptionToString(e));
      }

      mScanStatistics.update();

      mFeedbackProvider.update();
      // First pass: accounts held in the backup store, filtered for deleted accounts and handled
      // by the deleted-account visitor.
      mDestinationAccessor.visitAccounts( mDeleteAccountVisitor,
                                         mExceptionReceiver,
                                         mMostRecentDateSelector,
                                         mFilterDeletedAccounts);
      // Checks the receiver between passes; in ScanOperationExceptionReceiver this rethrows the
      // last recorded exception only when it is an OperationBlockingError, which stops exec before
      // the next pass.
      mExceptionReceiver.getLastException();
      // Second pass: server accounts, limited to backup-enabled ones, through the full scan chain.
      mZimbraAccessor.visitMultiAccounts(
          mBackupAccountZimbraVisitor,
          mExceptionReceiver,
          mMostRecentDateSelector,
          mFilterBackupEnabledAccounts
      );
      mExceptionReceiver.getLastException();

      // write configuration
      try {
          // The configuration is read as of now but written under the time the configuration
          // itself reports.
          final long now = System.currentTimeMillis();
          final ServerConfig config = mZimbraAccessor.readServerConfigurations( now );
          ZELog.backup.info( "Starting SmartScan for zimbra configurations." );
          mDestinationAccessor.writeServerConfig( config.getTime() , config );
      } catch( Exception e ) {
          // A failure here is recorded and logged but does not stop the operation, so success is
          // still written afterwards.
          mExceptionReceiver.receiveException( e );
          ZELog.backup.err( Utils.exceptionToString( e ) );
      }

      mFeedbackProvider.update();
      // A deep scan records success through its own statistics write; a regular scan uses the
      // plain one.
      if( mDeep ) {
         mDestinationAccessor.writeDeepScanStatistics("success");
      }else {
         mDestinationAccessor.writeScanStatistics("success");
      }

    } finally {
      CurrentLogContext.end();
    }
  }


  /**
   * Forwarded through the receiver to its trivial I/O handler; only exceptions handled afterwards
   * are affected.
   */
  public void setReadErrorThreshold(int readErrorThreshold){
    mExceptionReceiver.setReadErrorThreshold(readErrorThreshold);
  }

  //////////////////////////////////////////////////////////////////
  // Tests methods

  @VisibleForTesting
  public List<Throwable> getExceptions(){
    // Returns a copy of the recorded exceptions in the order they were recorded.
    return mExceptionReceiver.getExceptionList();
  }

  @VisibleForTesting
  public ScanStatistics getStatistics(){
      // Returns the live shared instance, not a copy.
      return mScanStatistics;
  }

}
