package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;

/**
 * Converts an UNABLE_TO_CONNECT_TO_SERVER ZxError into a ResultMeetingResponseEvent with
 * ServerError status, tagged with the stored request id. Any other exception is rethrown
 * unchanged.
 */
public class RecoveryRemoteMeetingResponseActionFactory implements RecoveryActionFactory
{
  private final String mRequestId;

  public RecoveryRemoteMeetingResponseActionFactory(String requestId)
  {
    mRequestId = requestId;
  }

  @Override
  public Action createRecoveryAction(Exception e) throws Exception
  {
    if (e instanceof ZxError
        && ErrorCode.UNABLE_TO_CONNECT_TO_SERVER.equals(((ZxError)e).getCode()))
    {
      // The third Optional is left empty, so the event holds only the request id and the status.
      return new ActionContainer(new ResultMeetingResponseEvent(
          new Optional<>(mRequestId),
          ResultMeetingResponseEvent.MeetingStatus.ServerError,
          new Optional<>()
      ));
    }

    throw e;
  }
}
