/*
 * Turns an UNABLE_TO_CONNECT_TO_SERVER ZxError into an EmptyAction, so the failed step yields no
 * output. Every other exception is rethrown unchanged.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.engine.actions.EmptyAction;

public class IgnoreRemoteErrorRecoveryActionFactory implements RecoveryActionFactory
{
  @Override
  public Action createRecoveryAction(Exception e) throws Exception
  {
    // The instanceof test runs first, so the cast is reached only for a ZxError.
    if( e instanceof ZxError && ErrorCode.UNABLE_TO_CONNECT_TO_SERVER.equals(((ZxError) e).getCode()) )
    {
      return new EmptyAction();
    }

    throw e;
  }
}
