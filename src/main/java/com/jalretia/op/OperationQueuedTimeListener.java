/*
 * Watches real-time scan operations as they start and warns when their time waiting in the queue
 * rises well above a baseline. Each start is recorded in Utils as a queue wait. One thread at a
 * time, gated by mUpdatingAverage, then moves entries older than 20 minutes into a running "older"
 * average, compares the recent average with a threshold derived from it, and sends either a
 * warning or an all-clear. Warnings go out at most once per hour, and the all-clear resets the
 * counter and timestamps.
 */
package com.jalretia.op;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.PackageVendor;

import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

@Singleton
public class OperationQueuedTimeListener implements OperationExecutionListener
{
  /**
   * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
   */
  private static final long NOTIFICATION_INTERVAL = 60 * 60 * 1000;

  private final ZENotifier      mNotifier;
  private final PackageVendor mPackageVendor;
  private final Clock           mClock;

  /**
   * Counts guarded evaluations that found the threshold exceeded since the last all-clear; the
   * value 1 marks the first warning of an episode.
   */
  private final AtomicInteger mServerOverloadedWarnings;
  /**
   * Acts as a try-lock: only the thread that flips it from false to true evaluates the averages,
   * while other starting threads just record their entry and return.
   */
  private final AtomicBoolean mUpdatingAverage;
  /**
   * Time of the first warning of the current episode, used to report how long the overload has
   * lasted; 0 when no episode is open.
   */
  private final AtomicLong mFirstNotification;
  /**
   * Time of the last warning sent; starting at 0 lets the first warning of an episode go out at
   * once.
   */
  private final AtomicLong mLastNotification;
  /**
   * Holds the sliding window and the baseline; its non-atomic fields are changed only inside the
   * mUpdatingAverage guard.
   */
  final Utils mLocalVariables;


  @Inject
  public OperationQueuedTimeListener(
          ZENotifier notifier,
          PackageVendor packageVendor,
          Clock clock,
          ConfigProvider configProvider,
          Provisioning provisioning
  )
  {
    mNotifier = notifier;
    mPackageVendor = packageVendor;
    mClock = clock;

    mServerOverloadedWarnings = new AtomicInteger(0);

    mUpdatingAverage = new AtomicBoolean(false);
    mFirstNotification = new AtomicLong(0);
    mLastNotification = new AtomicLong(0);

    // The high and low thresholds are read once here from the local server's config and kept as
    // final values.
    mLocalVariables = new Utils(
            clock,
            configProvider.getServerConfig(provisioning.getLocalServer())
    );
  }

  @Override
  public void operationStarted(StatefulOperation op)
  {
    // only real time scan operations are tracked
    if (!op.getOperationInfo().getOperationGroups().contains(OperationGroup.REAL_TIME_SCAN))
    {
      return;
    }

    // Every tracked start is recorded, even when another thread holds the guard, so no sample is
    // lost.
    mLocalVariables.insertEntryInRecentOperations(
            op.getStartedTime(),
            op.getQueuedTime()
    );

    // If the guard is taken the evaluation is skipped rather than waited for; a later start will
    // run it.
    if (mUpdatingAverage.compareAndSet(false, true))
    {
      mLocalVariables.moveExpiredOperationsFromRecentOperations();

      if (mLocalVariables.checkRecentOperationsExceedThreshold())
      {
        mServerOverloadedWarnings.incrementAndGet(); // increase the warnings counter
        mLocalVariables.onWarningStart();
        // Example: after a warning at time T, further warnings are held back until now exceeds T +
        // 3,600,000, though the counter keeps growing meanwhile.
        if (mClock.now() > mLastNotification.get() + NOTIFICATION_INTERVAL)
        {
          notifyWarning();
        }
      }
      else if (mServerOverloadedWarnings.get() > 0)
      {
        // The threshold is no longer exceeded after at least one warning: leave warning mode so
        // expired entries feed the baseline again, then send the all-clear.
        mLocalVariables.onWarningEnd();
        notifyEndWarning();
      }

      mUpdatingAverage.set(false);
    }
  }

  /**
   * Only start events feed the measurement; this and the two callbacks below do nothing.
   */
  @Override
  public void operationCompleted(StatefulOperation op)
  {

  }

  @Override
  public void operationException(StatefulOperation op, Throwable throwable)
  {

  }

  @Override
  public void operationStopped(StatefulOperation op)
  {

  }

  private void notifyWarning()
  {
    // Stamped before the message is built, so a follow-up message measures the episode from the
    // first warning to this one.
    mLastNotification.set(mClock.now());

    final StringBuilder messageBuilder = new StringBuilder();
    // set first notification if first time we are notifying the user
    if (mServerOverloadedWarnings.get() == 1)
    {
      mFirstNotification.set(mClock.now());
      messageBuilder
          .append("The server seems overloaded").append(
          ", RedoLog operations are being executed after an average time of "
      ).append(
          ZEUtils.durationToString(mLocalVariables.getRecentOperationsAverage())
      ).append(".\n")
          .append("This might be a temporary spike, please keep an eye on the server load.\n")
          .append(
              "If the situation persists, consider to disable the JalreTia Real Time Scanner until the server load " +
              "is normalized.\n"
          );
    }
    else
    {
      // Follow-up warnings give the episode length, e.g. a first warning at 1,000,000 and this one
      // at 8,200,000 reports 7,200,000 ms, two hours.
      messageBuilder
          .append("The server seems overloaded").append(" for ")
          .append(
              ZEUtils.durationToString(
                  mLastNotification.get() - mFirstNotification.get()
              )
          )
          .append(
              ", RedoLog operations are being executed after an average time of "
          )
          .append(
              ZEUtils.durationToString(
                  mLocalVariables.getRecentOperationsAverage()
              )
          )
          .append(".\n")
          .append(
              "If the situation persists, consider to disable the JalreTia Real Time Scanner until the server load " +
              "is normalized.\n"
          );
    }
    messageBuilder.append(
        "This is a warning sent by "
    ).append(mPackageVendor.getCommercialName()).append(".");

    // Sent in the BACKUP group at WARNING severity, with no extra recipients.
    final ZESimpleNotification simpleNotification = new ZESimpleNotification(
        NotificationGroup.BACKUP,
        ModuleName.BACKUP.getCommercialName() + " Real Time Scanner slowdown",
        messageBuilder.toString(),
        SeverityLevel.WARNING,
        null,
        Collections.<String> emptySet()
    );
    mNotifier.notify(simpleNotification, false);
  }

  private void notifyEndWarning()
  {
    // Clearing both timestamps and the counter makes the next overload a fresh episode whose first
    // warning is sent at once with the initial message.
    mFirstNotification.set(0);
    mLastNotification.set(0);
    mServerOverloadedWarnings.set(0);
    final ZESimpleNotification simpleNotification = new ZESimpleNotification(
        NotificationGroup.BACKUP,
        ModuleName.BACKUP.getCommercialName() + " Notification",
        "The server load seems to be normalized, RedoLog operations are being executed normally.\n"
        + "This is a notification sent by " + mPackageVendor
            .getCommercialName() + ".",
        SeverityLevel.INFORMATION,
        null,
        Collections.<String> emptySet()
    );
    mNotifier.notify(simpleNotification, false);
  }

  /**
   * One recorded start: its start time, used to decide expiry, and its queue wait, the start time
   * minus the queued time.
   */
  static class Instance
  {
    private final long mStartedTime;
    private final long mLifeInQueue;

    Instance(long StartedTime, long QueuedTime)
    {
      mStartedTime = StartedTime;
      mLifeInQueue = StartedTime - QueuedTime;
    }

    long getStartedTime()
    {
      return mStartedTime;
    }

    long getLifeInQueue()
    {
      return mLifeInQueue;
    }
  }

  /**
   * Sliding-window statistics: operations started within MAX_OPERATION_AGE are summed for a recent
   * average, and entries that leave the window are folded into a running average of older
   * operations that serves as the baseline.
   */
  static class Utils
  {
    static final long MAX_OPERATION_AGE =
        // 20 minutes, a recent operation
        20 * 60 * 1000;
    static final long PROPORTIONAL_WARNING_THRESHOLD_PARAM =
        // threshold is at most 50 times the average of older operations
        50
    ;
    static final long MINIMUM_OLDER_OPERATIONS =
        // older operations are valid for threshold calculation only if they are at least 10
        10
    ;

    /**
     * Kept in insertion order; expiry scans from the head and stops at the first entry that has
     * not expired, so an older entry queued behind a newer one stays until the head expires.
     */
    private final ConcurrentLinkedQueue<Instance> mRecentOperations;
    private final AtomicLong mRecentOperationsTotalQueuedTime;
    private final AtomicInteger mRecentOperationsCount;
    /**
     * The baseline; it is only updated while not in warning, so waits during an overload do not
     * raise the threshold.
     */
    long mOlderOperationsAverage = 0;
    long mOlderOperationsCount = 0;
    private boolean mIsOnWarning = false;

    private final Clock mClock;
    private final long mAverageQueuedTimeUpperCertainStartingThreshold;
    private final long mAverageQueuedTimeLowerSafeThreshold;

    Utils(Clock clock, ServerConfig serverConfig)
    {
      mRecentOperations = new ConcurrentLinkedQueue<Instance>();

      mRecentOperationsTotalQueuedTime = new AtomicLong(0);
      mRecentOperationsCount = new AtomicInteger(0);

      mClock = clock;
      mAverageQueuedTimeUpperCertainStartingThreshold = serverConfig.getBackupLatencyHighThreshold();
      mAverageQueuedTimeLowerSafeThreshold = serverConfig.getBackupLatencyLowThreshold();
    }

    void insertEntryInRecentOperations(long operationStartedTime, long operationQueuedTime)
    {
      final Instance entry = new Instance(operationStartedTime, operationQueuedTime);
      mRecentOperations.add(entry);
      mRecentOperationsTotalQueuedTime.addAndGet(entry.getLifeInQueue());
      mRecentOperationsCount.incrementAndGet();
    }

    void moveExpiredOperationsFromRecentOperations()
    {
      boolean canBeOldOperations = true;
      while (canBeOldOperations)
      {
        final Instance oldestEntry = mRecentOperations.peek();
        // Example: with now = 2,000,000 the cutoff is 2,000,000 - 1,200,000 = 800,000, so an entry
        // started at 799,999 expires and one started at 800,000 stays.
        if (oldestEntry.getStartedTime() < (mClock.now() - MAX_OPERATION_AGE))
        {
          mRecentOperations.poll();
          mRecentOperationsTotalQueuedTime.addAndGet(-oldestEntry.getLifeInQueue());
          mRecentOperationsCount.decrementAndGet();
          // During a warning, expired entries leave the window but are not added to the baseline.
          if (!mIsOnWarning)
          {
            mOlderOperationsCount += 1;
            // Incremental mean: with an average of 100 over 1 entry, a new wait of 300 makes the
            // count 2 and the average 100 + (300 - 100) / 2 = 200; integer division truncates each
            // step.
            mOlderOperationsAverage += (oldestEntry
                                            .getLifeInQueue() - mOlderOperationsAverage) / mOlderOperationsCount;
          }
        }
        else
        {
          canBeOldOperations = false;
        }
      }
    }

    long getRecentOperationsAverage()
    {
      // if divisor is 0 return 0
      if (mRecentOperationsCount.get() == 0)
      {
        return 0;
      }
      // Integer division truncates, e.g. a total of 1,001 over 2 entries gives 500.
      return mRecentOperationsTotalQueuedTime.get() / mRecentOperationsCount.get();
    }

    boolean checkRecentOperationsExceedThreshold()
    {
      // Example with baseline 20, high 5,000 and low 500: min(20 * 50, 5,000) = 1,000 and
      // max(1,000, 500) = 1,000, so the recent average must exceed 1,000; with baseline 2 the
      // bound is max(100, 500) = 500.
      if (mOlderOperationsCount >= MINIMUM_OLDER_OPERATIONS)
      {
        // if enough older operations calculate threshold proportionally
        return getRecentOperationsAverage() > Math.max(
                Math.min(
                        mOlderOperationsAverage * PROPORTIONAL_WARNING_THRESHOLD_PARAM,
                        mAverageQueuedTimeUpperCertainStartingThreshold
                ),
                mAverageQueuedTimeLowerSafeThreshold
        );
      }
      else
      {
        // else use fixed threshold
        return getRecentOperationsAverage() > mAverageQueuedTimeUpperCertainStartingThreshold;
      }
    }

    void onWarningStart()
    {
      mIsOnWarning = true;
    }

    void onWarningEnd()
    {
      // A count of 5, below MINIMUM_OLDER_OPERATIONS, forces the fixed high threshold until five
      // more expired entries are folded in; the saved average is kept, but each new entry now
      // weighs more, the next one by 1/6.
      mIsOnWarning = false;
      mOlderOperationsCount = 5; // reset saved older ops count to reset threshold
    }
  }
}
