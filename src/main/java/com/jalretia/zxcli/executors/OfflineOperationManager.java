/*
 * Keeps operations in memory for the offline CLI. queueOperation wraps each operation in a
 * StatefulOperationImpl already marked STARTED and stores it by its id; getAllOperations and
 * getOperationById read that map back. Nothing here runs, stops or removes an operation, and
 * visiting, pausing and resuming throw UnsupportedOperationException.
 */
package com.jalretia.zxcli.executors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationActivityHandler;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationManagerInternalAccessor;
import com.jalretia.op.OperationState;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.StatefulOperationImpl;
import com.jalretia.op.Visitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Singleton
public class OfflineOperationManager implements OperationActivityHandler
{
  /**
   * Keyed by the id from the operation's info. Entries are added only in queueOperation, and a
   * second operation with the same id replaces the first.
   */
  Map<OperationId, StatefulOperation> mOperationMap = new HashMap<OperationId, StatefulOperation>();

  @Inject
  public OfflineOperationManager()
  {

  }

  @Override
  public void operationTerminated(StatefulOperation operation)
  {
  }

  @Override
  public StatefulOperation queueOperation(Operation operation) throws UnableToQueueOperationError
  {
    final StatefulOperation stateful = createStateful(operation);
    mOperationMap.put(operation.getOperationInfo().getId(), stateful);
    return stateful;
  }

  private StatefulOperation createStateful(Operation operation)
  {
    // The accessor's stopOrRemoveOperation is empty, so an operation asking to be stopped or
    // removed leaves the map untouched.
    return new StatefulOperationImpl(operation, OperationState.STARTED, 0, new OperationManagerInternalAccessor()
    {
      @Override
      public void stopOrRemoveOperation(StatefulOperationImpl operation)
      {
      }
    });
  }

  @Override
  public Iterator<StatefulOperation> getAllOperations()
  {
    // The iterator is backed by the map itself, so queueing while it is in use makes its next call
    // throw ConcurrentModificationException, the HashMap fail-fast rule.
    return mOperationMap.values().iterator();
  }

  @Override
  public StatefulOperation getOperationById(OperationId operationId) throws OperationNotFoundError
  {
    StatefulOperation op = mOperationMap.get(operationId);
    if (op == null) {
      throw new OperationNotFoundError();
    }
    return op;
  }

  @Override
  public void visitOperations(Visitor<StatefulOperation> visitor)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void pause()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void resume()
  {
    throw new UnsupportedOperationException();
  }

}
