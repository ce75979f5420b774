package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.mobile.v2.as.events.types.ItemEstimateStatus;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;

/**
 * Converts an UNABLE_TO_CONNECT_TO_SERVER ZxError into a CollectionEstimateEvent for the stored
 * collection, with Success status rather than an error. Any other exception is rethrown unchanged.
 */
public class RecoveryRemoteGetEstimateActionFactory implements RecoveryActionFactory
{
  /**
   * The only per-request state; it is copied into the estimate event.
   */
  private final String mCollectionId;

  public RecoveryRemoteGetEstimateActionFactory(String collectionId)
  {
    mCollectionId = collectionId;
  }

  @Override
  public Action createRecoveryAction(Exception e) throws Exception
  {
    if (e instanceof ZxError
        && ErrorCode.UNABLE_TO_CONNECT_TO_SERVER.equals(((ZxError)e).getCode()))
    {
      return new ActionContainer(new CollectionEstimateEvent(ItemEstimateStatus.Success, mCollectionId));
    }

    throw e;
  }
}
