/*
 * Carries a MeetingResponse request. The constructor takes raw nullable values and wraps each in
 * an Optional. The instance id is parsed from a UTC date into a Long, so a malformed id fails as
 * soon as the command is built.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.types.MobileDateUtils;

import java.text.ParseException;

import org.jetbrains.annotations.Nullable;

/**
 * MeetingResponse request: the user's answer (1 accepted, 2 tentative, 3 declined) to the meeting
 * request or calendar item with the given id, for one occurrence when an instance id (a UTC date)
 * is given. An instance id that is not such a date fails the parsing.
 */
public class MeetingResponseCommand implements Command
{
  private final Optional<Integer> mUserResponse;
  private final Optional<String>  mCollectionId;
  private final Optional<String>  mRequestId;
  /**
   * Holds the parsed date, not the text the device sent.
   */
  private final Optional<Long>    mInstanceId;

  public MeetingResponseCommand(
    @Nullable Integer userResponse,
    @Nullable String collectionId,
    @Nullable String requestId,
    @Nullable String instanceId
  )
  {
    mUserResponse = new Optional<Integer>(userResponse);
    mCollectionId = new Optional<String>(collectionId);
    mRequestId = new Optional<String>(requestId);
    // A missing instance id is an absent Optional, which means the response applies to the item as
    // a whole.
    if( instanceId == null )
    {
      mInstanceId = new Optional<Long>();
    }
    else
    {
      try
      {
        // MobileDateUtils.parseUTCDate throws ParseException for text it cannot read.
        mInstanceId = new Optional<Long>(MobileDateUtils.parseUTCDate(instanceId));
      }
      catch( ParseException ex )
      {
        // The ParseException becomes CommandParsingFailed. It is thrown from a constructor without
        // a throws clause, so it is unchecked, and the command is never built.
        throw new CommandParsingFailed();
      }
    }
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<Integer> getUserResponse()
  {
    return mUserResponse;
  }

  public Optional<String> getRequestId()
  {
    return mRequestId;
  }

  public Optional<Long> getInstanceId()
  {
    return mInstanceId;
  }
}
