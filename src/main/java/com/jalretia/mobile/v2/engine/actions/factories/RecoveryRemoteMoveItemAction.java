package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;

/**
 * Converts an UNABLE_TO_CONNECT_TO_SERVER ZxError into an ItemMovedEvent for the stored source and
 * destination ids. Any other exception is rethrown unchanged.
 */
public class RecoveryRemoteMoveItemAction implements RecoveryActionFactory
{
  private final String mSrc;
  private final String mDst;

  public RecoveryRemoteMoveItemAction(String src, String dst)
  {
    mSrc = src;
    mDst = dst;
  }

  @Override
  public Action createRecoveryAction(Exception e) throws Exception
  {
    if (e instanceof ZxError
        && ErrorCode.UNABLE_TO_CONNECT_TO_SERVER.equals(((ZxError)e).getCode()))
    {
      // A connection failure is reported as ItemLocked; this class has no ServerError move status
      // to use.
      return new ActionContainer(new ItemMovedEvent(
          mSrc, mDst, ItemMovedEvent.Status.ItemLocked
      )
      );
    }

    throw e;
  }
}
