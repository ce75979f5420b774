package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;

/**
 * Converts an UNABLE_TO_CONNECT_TO_SERVER ZxError into an action that holds a
 * CollectionDeleteEvent with ServerError status. Any other exception is rethrown as it was
 * received.
 */
public class RecoveryRemoteCollectionDeleteActionFactory implements RecoveryActionFactory
{
  @Override
  public Action createRecoveryAction(Exception e) throws Exception
  {
    // The instanceof test runs before the cast, so getCode is called only on a ZxError.
    if (e instanceof ZxError
        && ErrorCode.UNABLE_TO_CONNECT_TO_SERVER.equals(((ZxError)e).getCode()))
    {
      return new ActionContainer(new CollectionDeleteEvent(CollectionsSyncStatus.ServerError));
    }

    throw e;
  }
}
