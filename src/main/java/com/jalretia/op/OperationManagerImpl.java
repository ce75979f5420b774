/*
 * Schedules operations under one ReentrantLock. queueOperation applies the policy manager and
 * records a QUEUED StatefulOperationImpl in the id map and the queued list.
 * checkNextAvailableOperation then moves each queued operation that the running manager accepts
 * into the running list as STARTED, and hands it to the ActivityManager in an
 * OperationStarterActivity. When an operation reports termination, it is marked DISMISSED, dropped
 * from the map and lists, and the queue is checked again. Pausing only blocks new starts. Each
 * StatefulOperationImpl gets an inner accessor through which it can ask to be stopped if running
 * or removed if still queued.
 */
package com.jalretia.op;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.op.policies.OperationPolicyManager;
import com.jalretia.op.policies.OperationRunningManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.lib.Clock;

@Singleton
public class OperationManagerImpl implements OperationActivityHandler {

  private final ReentrantLock mLock = new ReentrantLock();
  /**
   * Every tracked operation by id, queued or running; an entry stays until the operation
   * terminates or is removed while still queued.
   */
  private final Map<OperationId, StatefulOperationImpl> mOperationsMap;
  /**
   * Operations waiting to start, in the order queued; checkNextAvailableOperation scans it from
   * the front.
   */
  private final LinkedList<StatefulOperationImpl> mOperationQueued;
  /**
   * Operations handed to the activity manager and not yet terminated; the running manager looks at
   * this list to decide whether another may start.
   */
  private final LinkedList<StatefulOperationImpl> mOperationRunning;
  private final ActivityManager mActivityManager;
  private final OperationExecutionListener mOperationExecutionListener;
  private final OperationPolicyManager mOperationPolicyManager;
  private final OperationRunningManager mOperationRunningManager;
  private final Clock                      mClock;
  /**
   * Guarded by mLock; while true, nothing is started, but queueing still records new operations.
   */
  private boolean mPaused;

  @Inject
  public OperationManagerImpl(
      ActivityManager activityManager,
      OperationExecutionListener operationExecutionListener,
      OperationPolicyManager operationPolicyManager,
      OperationRunningManager operationRunningManager,
      Clock                      clock
  ) {
    mActivityManager = activityManager;
    mOperationExecutionListener = operationExecutionListener;
    mOperationPolicyManager = operationPolicyManager;
    mOperationRunningManager = operationRunningManager;
    mClock = clock;
    mOperationsMap = new HashMap<>(512);
    mOperationQueued = new LinkedList<>();
    mOperationRunning = new LinkedList<>();
    mPaused = false;
  }

  @Override
  public StatefulOperation queueOperation( Operation operation ) throws UnableToQueueOperationError {
    final StatefulOperationImpl statefulOperation;
    mLock.lock();
    try {
      // If this throws, nothing has been added to the map or queue yet, and the finally block
      // still releases the lock.
      mOperationPolicyManager.applyOperationsPolicy( operation, this );

      OperationId operationId = operation.getOperationInfo().getId();
      statefulOperation = new StatefulOperationImpl(
          operation,
          OperationState.QUEUED,
          mClock.now(),
          new OperationManagerInternalAccessorImpl()
      );

      // A second operation with the same id replaces the first in the map, while the first stays
      // in the queued list.
      mOperationsMap.put( operationId, statefulOperation );
      mOperationQueued.add( statefulOperation );
    }
    finally
    {
      mLock.unlock();
    }

    // Runs after the lock is released, so the returned operation may already be in STARTED state
    // by the time the caller sees it.
    checkNextAvailableOperation();

    return statefulOperation;
  }

  @Override
  public Iterator<StatefulOperation> getAllOperations() {
    mLock.lock();
    ArrayList<StatefulOperation> operationArrayList;
    try
    {
      // Copies the values under the lock, so the iterator is a snapshot that later queueing or
      // removal does not change; its order follows HashMap iteration, not queue order.
      operationArrayList = new ArrayList<>( mOperationsMap.values() );
    }
    finally
    {
      mLock.unlock();
    }
    return operationArrayList.iterator();
  }

  @Override
  public StatefulOperation getOperationById( OperationId operationId ) throws OperationNotFoundError {
    mLock.lock();
    try
    {
      if( !hasOperation( operationId ) )
        throw new OperationNotFoundError();
      return mOperationsMap.get( operationId );
    }
    finally
    {
      mLock.unlock();
    }
  }

  private boolean hasOperation( OperationId operationId ) {
    return mOperationsMap.containsKey( operationId );
  }

  @Override
  public void visitOperations( Visitor<StatefulOperation> visitor ) {
    mLock.lock();
    try
    {
      // The lock is held for the whole visit, and getAllOperations takes it again, which
      // ReentrantLock allows from the same thread; other threads wait until every visit call
      // returns.
      Iterator<StatefulOperation> it = getAllOperations();
      while( it.hasNext() )
      {
        StatefulOperation operation = it.next();
        visitor.visit( operation );
      }
    }
    finally {
      mLock.unlock();
    }
  }

  @Override
  public void pause() {
    mLock.lock();
    try
    {
      // A second pause without a resume throws; pausing does not touch operations already running.
      if( mPaused )
        throw new RuntimeException( "Operation Manager already in paused state" );
      mPaused = true;
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public void resume() {
    mLock.lock();
    try
    {
      if( !mPaused )
        throw new RuntimeException( "Operation Manager is NOT in paused state" );
      mPaused = false;
    }
    finally
    {
      mLock.unlock();
    }

    // Starts any queued operations the running manager now accepts, since none started while
    // paused.
    checkNextAvailableOperation();
  }

  private void checkNextAvailableOperation() {
    List<StatefulOperation> operationsToStart = new LinkedList<>();
    mLock.lock();
    try
    {
      // Returning inside try still runs the finally block, so the lock is released.
      if( mPaused )
        return;

      Iterator<StatefulOperationImpl> it = mOperationQueued.iterator();
      while( it.hasNext() )
      {
        StatefulOperationImpl operation = it.next();
        final OperationInfo operationInfo = operation.getOperationInfo();
        // mOperationRunning grows inside this loop, so an operation accepted earlier in the same
        // pass counts against the ones checked after it.
        boolean canStart = mOperationRunningManager.canOperationStart( (List) mOperationRunning, operationInfo );
        if( canStart )
        {
          it.remove();
          mOperationRunning.add( operation );

          operationsToStart.add( operation );
          // Start time and state are set under the lock before the activity exists, so they read
          // as STARTED once the activity runs.
          operation.setStartedTime( mClock.now() );
          operation.setOperationState( OperationState.STARTED );
        }
      }
    }
    finally
    {
      mLock.unlock();
    }

    // Activities are added only after the lock is released, so the activity manager is never
    // called while this thread holds mLock.
    for( StatefulOperation operation: operationsToStart )
    {
      mActivityManager.addActivity( new OperationStarterActivity(
          mOperationExecutionListener,
          this,
          operation
      ) );
    }
  }

  private void onlyRemoveOperationFromMaps( Operation operationToRemove ) {
    mLock.lock();
    try
    {
      OperationId operationId = operationToRemove.getOperationInfo().getId();

      mOperationsMap.remove( operationId );

      // Matches by id, removes only the first match in each list, and leaves a list unchanged if
      // the id is absent.
      removeOperationFromIterator( mOperationRunning.iterator(), operationId );
      removeOperationFromIterator( mOperationQueued.iterator(), operationId );
    }
    finally
    {
      mLock.unlock();
    }
  }

  private void removeOperationFromIterator(
      Iterator<StatefulOperationImpl> it,
      OperationId operationIdToRemove
  ) {
    while( it.hasNext() )
    {
      Operation operation = it.next();
      OperationId operationId = operation.getOperationInfo().getId();
      if( operationId.equals( operationIdToRemove ) )
      {
        it.remove();
        break;
      }
    }
  }

  @Override
  public void operationTerminated( StatefulOperation operation ) {
    OperationId operationId = operation.getOperationInfo().getId();
    StatefulOperationImpl statefulOperationImpl;
    mLock.lock();
    try
    {
      // Only the lookup is locked; the state change, removal and next-start check each take the
      // lock themselves afterwards.
      statefulOperationImpl = mOperationsMap.get( operationId );
    }
    finally
    {
      mLock.unlock();
    }
    // An unknown id, including one already terminated or removed, throws instead of being ignored.
    if( statefulOperationImpl != null )
    {
      statefulOperationImpl.setOperationState( OperationState.DISMISSED );
      onlyRemoveOperationFromMaps( operation );
      // The freed running slot may let queued operations start now.
      checkNextAvailableOperation();
    }
    else
      throw new RuntimeException( "no such operation" );
  }

  private void stopOrRemoveOperation(StatefulOperationImpl operation)
  {
    boolean needStop = false;
    mLock.lock();
    try
    {
      // A running operation is only asked to stop here and stays in the map and running list until
      // operationTerminated removes it; a queued one is removed at once and marked Removed.
      if (mOperationRunning.contains(operation))
        needStop = true;
      else {
        onlyRemoveOperationFromMaps( operation );
        operation.setOperationExitStatus( OperationExitStatus.Removed );
      }
    }
    finally
    {
      mLock.unlock();
    }
    // The stop request is made after the lock is released, not while this thread holds mLock.
    if (needStop) {
      operation.setOperationState( OperationState.STOPPING );
      operation.getOperationStopper().stopOperation();
    }
  }

  /**
   * Lets each StatefulOperationImpl reach stopOrRemoveOperation on the manager that created it,
   * without that method being part of OperationManager.
   */
  public class OperationManagerInternalAccessorImpl implements OperationManagerInternalAccessor
  {
    @Override
    public void stopOrRemoveOperation( StatefulOperationImpl operation )
    {
      OperationManagerImpl.this.stopOrRemoveOperation( operation );
    }
  }
}
