/*
 * Service wrapper around OperationManager: starting does nothing, and stopping calls stopOrRemove
 * on every operation the manager currently tracks.
 */
package com.jalretia.op;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;

import java.util.Iterator;

@Singleton
public class OperationManagerServiceImpl implements OperationManagerService {

  private final OperationManager mOperationManager;

  @Inject
  public OperationManagerServiceImpl( OperationManager operationManager ) {
    mOperationManager = operationManager;
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // nothing
  }

  @Override
  public void stop() {
    // getAllOperations returns a copy, so removals caused by stopOrRemove do not disturb this
    // loop.
    Iterator<StatefulOperation> it = mOperationManager.getAllOperations();
    while( it.hasNext() )
    {
      StatefulOperation operation = it.next();
      operation.stopOrRemove();
    }
  }
}
