/*
 * Re-visits restored items through an appointment-fixing visitor for each account in a restore map
 * whose mailbox can be loaded. The injected constructor builds a fixed OperationInfo and delegates
 * to the full constructor, which wires the two store accessors, a stopper and a stats container
 * that the feedback provider hands back as-is. exec first requires a file named map_ plus the
 * source id under the backup root, then builds a ZEBackupExtMap from the source id. For each
 * mapped account it loads the account's backed-up item map, creates one visitor for that mailbox
 * and passes every item id to the import accessor. The stopper is polled before each item and
 * after each account, and a stop ends the run with an OperationStoppedError.
 */
package com.jalretia.op.backup;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBackupExtMap;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.notification.StubZENotifier;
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
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraItemId;

public class DoFixAppointmentsOperation extends BaseOperation
{
  /**
   * Names the restore map: it forms the map file name checked in exec, builds the ZEBackupExtMap,
   * and is exported as the sourceId parameter.
   */
  private final @NonNls String                                  mSourceId;
  private final @NonNls EmptyExceptionReceiver mExceptionReceiver;
  private final @NonNls MailboxManager mMailboxManager;
  private final @NonNls Provisioning mProvisioning;
  private final @NonNls StubZENotifier                          mStubZENotifier;
  /**
   * Its root holds the map file and is the base path each ZEBAccount is opened from.
   */
  private final @NonNls BackupStoreAccessor                     mBackupAccessor;
  /**
   * Items are visited from this store, and its root path is exported as importPath.
   */
  private final @NonNls BackupStoreAccessor                     mImportAccessor;
  private final @NonNls MostRecentDateSelector                  mMostRecentDateSelector;
  private final @NonNls OperationStopper                        mOperationStopper;
  private final @NonNls FeedbackProviderImpl                    mFeedbackProvider;
  /**
   * The feedback builder returns this same instance on each call, so feedback shows its contents
   * at the moment of the request.
   */
  private final @NonNls Container                               mStats;
  private final FixAppointmentMetadataItemVisitorFactory mFixAppointmentMetadataItemVisitorFactory;

  @Inject
  public DoFixAppointmentsOperation(
    @Assisted String sourceId,
    @Assisted("backupAccessor") BackupStoreAccessor backupAccessor,
    @Assisted("importAccessor") BackupStoreAccessor importAccessor,
    FixAppointmentMetadataItemVisitorFactory fixAppointmentMetadataItemVisitorFactory,
    EmptyExceptionReceiver exceptionReceiver,
    MailboxManager mailboxManager,
    Provisioning provisioning,
    StubZENotifier stubZENotifier
  )
  {
    // Name, description, module and group are fixed here; the remaining flags and strings are
    // passed positionally to OperationInfo.
    this(
      new OperationInfo(
        new OperationId(),
        "DoFixAppointments",
        "Fix restored appointments with missing attendees",
        ModuleName.BACKUP,
        true,
        true,
        Collections.<String>emptySet(),
        "zimbra",
        "",
        new OperationGroupSet(OperationGroup.BACKUP),
        true,
        false
      ),
      sourceId,
      fixAppointmentMetadataItemVisitorFactory,
      backupAccessor,
      importAccessor,
      exceptionReceiver,
      mailboxManager,
      provisioning,
      stubZENotifier
    );
  }

  public DoFixAppointmentsOperation(
    @NonNls OperationInfo operationInfo,
    @NonNls String sourceId,
    @NonNls FixAppointmentMetadataItemVisitorFactory fixAppointmentMetadataItemVisitorFactory,
    @NonNls BackupStoreAccessor backupAccessor,
    @NonNls BackupStoreAccessor importAccessor,
    @NonNls EmptyExceptionReceiver exceptionReceiver,
    @NonNls MailboxManager mailboxManager,
    @NonNls Provisioning provisioning,
    @NonNls StubZENotifier stubZENotifier
  )
  {
    super(operationInfo);
    mSourceId = sourceId;
    mExceptionReceiver = exceptionReceiver;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mStubZENotifier = stubZENotifier;

    mBackupAccessor = backupAccessor;
    mImportAccessor = importAccessor;
    mFixAppointmentMetadataItemVisitorFactory = fixAppointmentMetadataItemVisitorFactory;
    mMostRecentDateSelector = new MostRecentDateSelector();
    // Bound to this operation's id, which exec also puts into the OperationStoppedError it throws
    // on stop.
    mOperationStopper = new GenericOperationStopper(operationInfo.getId());

    mStats = new ContainerImpl();
    mFeedbackProvider = new FeedbackProviderImpl(
      new FeedbackBuilder()
      {
        @NotNull
        public Container buildFeedback()
        {
          return mStats;
        }
      }
    );
  }

  @NotNull
  public Container exportParameters()
  {
    @NonNls Container ret = new ContainerImpl();
    ret.putString("sourceId", mSourceId);
    ret.putString("importPath", mImportAccessor.getRoot().getPath().toString());
    return ret;
  }

  @NotNull
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @NotNull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // Both notification factories ignore their argument and use an empty progress template.
    return new GenericNotificationBuilderFactory(this, "");
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new GenericNotificationBuilderFactory(this, "");
  }

  @Override
  public void exec() throws OperationBlockingError {
    // The frozen log context tags this operation's log lines; the finally block ends it on every
    // exit, including thrown errors.
    CurrentLogContext.begin().setOperation(this).freeze();
    try {
      @NonNls Directory backupRoot = mBackupAccessor.getRoot();
      @NonNls File mapFile = backupRoot.resolveFile("map_" + mSourceId);
      // A missing map file blocks the operation with FILE_NOT_EXIST, with the path under the
      // "file" detail, before any mailbox is touched.
      if(!mapFile.exists().syncAndGet()) {
        OperationBlockingError err = new OperationBlockingError(ErrorCode.FILE_NOT_EXIST);
        err.setDetail("file", Collections.singletonList(mapFile.getPath().toString()));
        throw err;
      }

      ZEBackupExtMap restoreMapFile = new ZEBackupExtMap(mSourceId);
      HashMap<String, String> restoreMap = restoreMapFile.getHashMap();
      // Only the map's values are read, each taken as a target account id; keys are ignored, and a
      // value that appears twice processes that account twice.
      for (@NonNls Iterator<String> accountsIterator = restoreMap.values().iterator(); accountsIterator.hasNext();) 
      {
        @NonNls String newAccountId = accountsIterator.next();
        @NonNls Mailbox mailbox;
        try {
          mailbox = mMailboxManager.getMailboxByAccountId(newAccountId);
        } catch (Exception e) {
          ZELog.backup.warn(Utils.exceptionToString(e));
          continue;
        }

        // The backup account is opened under the backup root with the same id used to find the
        // mailbox.
        ZEBAccount backupAccount = ZEBAccount.fromId(
          backupRoot.getPath().toString(),
          newAccountId,
          mProvisioning,
          mStubZENotifier
        );
        @NonNls HashMap<String, Integer> itemsMap = backupAccount.getMap().getMap();
        @NonNls Iterator<Map.Entry<String, Integer>> itemsIterator = itemsMap.entrySet().iterator();
        // One visitor per account, created before the item loop and shared by all its items; it
        // receives the whole item map along with the mailbox.
        @NonNls FixAppointmentMetadataItemVisitor visitor = mFixAppointmentMetadataItemVisitorFactory.create(
          mailbox,
          itemsMap
        );
        while (itemsIterator.hasNext()) {
          // Breaks only the item loop, so the cache is still cleared before the stop error is
          // raised.
          if (mOperationStopper.isStopping()) {
            break;
          }
          @NonNls Map.Entry<String, Integer> itemEntry = itemsIterator.next();
          // Each map key is parsed as a ZimbraItemId; errors go to the exception receiver and the
          // date selector picks which stored version is visited.
          mImportAccessor.visitItemById(
            visitor,
            mExceptionReceiver,
            mMostRecentDateSelector,
            ZimbraItemId.fromString(itemEntry.getKey())
          );
        }
        // Runs after every processed account, including one cut short by a stop.
        mailbox.clearItemCache();

        // A pending stop turns into STOPPED_BY_USER here, so no further accounts are processed.
        if (mOperationStopper.isStopping()) {
          throw new OperationStoppedError(
            getOperationInfo().getId(),
            ErrorCode.STOPPED_BY_USER
          );
        }
      }
    } catch (VfsError vfsError) {
      // Any VfsError from the map check or item visits becomes a blocking error; other exceptions
      // propagate unchanged.
      throw new OperationBlockingError(vfsError);
    } finally {
      CurrentLogContext.end();
    }
  }
}
