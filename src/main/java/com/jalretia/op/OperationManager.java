/*
 * Contract for queuing operations, looking them up by id, iterating or visiting all of them, and
 * pausing or resuming the start of queued ones.
 */
package com.jalretia.op;

import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.UnableToQueueOperationError;

import java.util.Iterator;

public interface OperationManager {

  StatefulOperation queueOperation( Operation operation ) throws UnableToQueueOperationError;

  Iterator<StatefulOperation> getAllOperations();

  StatefulOperation getOperationById( OperationId operationId ) throws OperationNotFoundError;

  void visitOperations( Visitor<StatefulOperation> visitor );

  void pause();

  void resume();

}
