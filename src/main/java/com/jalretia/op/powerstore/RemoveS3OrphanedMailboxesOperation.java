/*
 * Deletes directories at the root of a store's VFS whose names are all digits but match no mailbox
 * id in the database. exec loads the ids, filters the root directory iterator, and feeds each
 * remaining directory to a consumer queue from the activity manager. The queue consumer removes
 * each directory recursively and either counts the deletion or records the name after a VfsError.
 * The removal counter and skipped-name set are updated by the consumer and read when the
 * completion notice is built. The start notice names the volume, and the completion notice adds
 * the removed count and the skipped names.
 */
package com.jalretia.op.powerstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.s3.S3Directory;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericNotificationBuilder;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.op.notifications.parts.GenericSubjectNotificationPart;
import com.jalretia.op.notifications.parts.SubjectNotificationPart;
import com.jalretia.powerstore.StoreAccessor;

import io.netty.util.internal.ConcurrentSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Filter;

public class RemoveS3OrphanedMailboxesOperation extends BaseOperation
{
  private final StoreAccessor mStoreAccessor;
  private final ActivityManager mActivityManager;
  private final DatabaseAccessor mDatabaseAccessor;
  private final GenericOperationStopper mOperationStopper;
  /**
   * Incremented only after removeRecursive completes without a VfsError.
   */
  private final AtomicInteger mDeletedMailboxDirectories;
  private final GenericNotificationBuilderFactory mNotificationBuilderFactory;
  /**
   * Names whose removal threw VfsError; as a set, a repeated name is listed once.
   */
  private final ConcurrentSet<String> mSkippedMailboxDirectories;

  public static final String sProgressTemplate =
      " -- \n deleted directories: ${0,deletedMailboxDirectories}\n skipped directories: ${0,numSkippedMailboxDirectories}";

  @Inject
  public RemoveS3OrphanedMailboxesOperation(@Assisted StoreAccessor storeAccessor,
                                            @Assisted("origin") String origin,
                                            @Assisted("requesterAddress") String requesterAddress,
                                            ActivityManager activityManager,
                                            DatabaseAccessor databaseAccessor)
  {
    // The id is new for each instance. Since the module is POWERSTORE, not BACKUP,
    // OperationRunningManager.canOperationStart allows it only while no other POWERSTORE operation
    // is in the running list.
    super(new OperationInfo(/* Unique id */ new OperationId(),
                            /* Name */ "RemoveOrphanedMailboxDirectories",
                            /* Description */ "Remove orphaned mailbox directories from S3 volume",
                            /* Module name */ ModuleName.POWERSTORE,
                            true,
                            false,
                            Collections.emptySet(),
                            origin,
                            requesterAddress,
                            new OperationGroupSet(OperationGroup.POWERSTORE),
                            true,
                            false));

    mStoreAccessor = storeAccessor;

    mActivityManager = activityManager;
    mDatabaseAccessor = databaseAccessor;

    mDeletedMailboxDirectories = new AtomicInteger();
    mSkippedMailboxDirectories = new ConcurrentSet<>();
    // Bound to this operation's id; exec polls it before each enqueue.
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());

    // Only the started and completed notices are overridden here; everything else comes from
    // GenericNotificationBuilderFactory with sProgressTemplate.
    mNotificationBuilderFactory = new GenericNotificationBuilderFactory(this, sProgressTemplate)
    {
      @Override
      public NotificationBuilder ntOperationCompleted(final long queuedTime, final long startTime)
      {
        final GenericNotificationBuilder builder = new GenericNotificationBuilder();

        builder
            .appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(
                new SubjectNotificationPart() {
                  @Override
                  public void appendText(StringBuilder sb, SeverityLevel levelDesired)
                  {
                    sb.append(" completed.");
                  }
                }
            )
            .append(
                new BodyNotificationPart() {
                  @Override
                  public void appendText(StringBuilder sb, SeverityLevel severityLevel)
                  {
                    // Example: with volume V, 3 removals and skipped {"1042"}, the body reads
                    // "Target volume: V", "Orphaned mailbox directories removed: 3", "Orphaned
                    // mailbox directories skipped:", "- 1042" on separate lines.
                    sb.append("\n")
                      .append("Target volume: ")
                      .append(mStoreAccessor.getVolumeName())
                      .append("\n")
                      .append("Orphaned mailbox directories removed: ")
                      .append(mDeletedMailboxDirectories.get())
                      .append("\n");

                    // The skipped section appears only after at least one failed removal, and the
                    // set's iteration order is not fixed.
                    if (!mSkippedMailboxDirectories.isEmpty())
                    {
                      sb.append("Orphaned mailbox directories skipped:\n");
                      for (String skipped : mSkippedMailboxDirectories)
                      {
                        sb.append("- ").append(skipped).append("\n");
                      }
                    }
                  }
                });

        return builder;
      }

      @Override
      public NotificationBuilder ntOperationStarted(final long queuedTime, final long startTime)
      {
        final GenericNotificationBuilder builder = new GenericNotificationBuilder();

        builder
            .appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(
                new SubjectNotificationPart() {
                  @Override
                  public void appendText(StringBuilder sb, SeverityLevel levelDesired)
                  {
                    sb.append(" started.");
                  }
                }
            )
            .append(
                new BodyNotificationPart() {
                  @Override
                  public void appendText(StringBuilder sb, SeverityLevel severityLevel)
                  {
                    sb.append("\nTarget volume: ").append(mStoreAccessor.getVolumeName());
                  }
                });

        return builder;
      }
    };
  }

  @Override
  @NotNull
  public Container exportParameters()
  {
    // The volume name under "volume" is the only exported parameter.
    Container parameters = new ContainerImpl();
    parameters.putString("volume", mStoreAccessor.getVolumeName());
    return parameters;
  }

  @Override
  @NotNull
  public FeedbackProvider getFeedbackProvider()
  {
    return null;
  }

  @Override
  @NotNull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // The same factory is returned whatever the severity level.
    return mNotificationBuilderFactory;
  }

  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    // includeSensitiveData makes no difference; the same factory serves feedback notices.
    return mNotificationBuilderFactory;
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // Binds log output to this operation for the whole run; the context is closed in the outer
    // finally.
    CurrentLogContext.begin().setOperation(this).freeze();

    try
    {
      // Ids are read once, and every directory name is checked against this snapshot.
      Set<Integer> mailboxIds = mDatabaseAccessor.getAllMailboxIds();
      // only numeric directory names not matching an existing mailbox are orphaned
      Iterator<Directory> mailboxDirectoryIterator = new FilteredIterator<>(
          new Filter<Directory>()
          {
            @Override
            public boolean filterOut(Directory mailboxDirectory)
            {
              // Example: "tmp" fails isDigits and is dropped; "12" is dropped if mailbox 12 exists
              // and kept if it does not. A digit-only name beyond int range makes Integer.valueOf
              // throw NumberFormatException.
              return !NumberUtils.isDigits(mailboxDirectory.getName()) || mailboxIds.contains(
                  Integer.valueOf(mailboxDirectory.getName()));
            }

            @Override
            public void setChildFilter(Filter<Directory> filter)
            {
            }
          }, (Iterator) mStoreAccessor.getVfs().getRoot().directoryIterator().syncAndGet());
      // Each consumer call waits for the recursive removal through syncAndGet. A VfsError is
      // logged and the name recorded, so one failing directory does not end the run.
      ConsumerQueue<S3Directory> directoryQueue = mActivityManager.createNewConsumerQueue(
          (ConsumerQueue.Consumer<S3Directory>) mailboxDirectory -> {
            try
            {
              mailboxDirectory.removeRecursive().syncAndGet();
              mDeletedMailboxDirectories.incrementAndGet();
            }
            catch (VfsError vfsError)
            {
              ZELog.powerstore.err(Utils.exceptionToString(vfsError));
              // skip orphaned directory
              mSkippedMailboxDirectories.add(mailboxDirectory.getName());
            }
          }, 10, 1000);

      try
      {
        while (mailboxDirectoryIterator.hasNext())
        {
          // Checked before each enqueue. If it throws, the queue is finished and the catch below
          // wraps it.
          mOperationStopper.checkIfOperationIsStopping();
          directoryQueue.add((S3Directory) mailboxDirectoryIterator.next());
        }
      }
      finally
      {
        // Runs even when the stopper or the iterator throws, so the queue is always finished
        // before exec leaves.
        directoryQueue.finish();
      }
    }
    catch (Exception exception)
    {
      // Failures from loading ids, listing the root or the queue are also wrapped here.
      throw new OperationBlockingError(exception);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
}
