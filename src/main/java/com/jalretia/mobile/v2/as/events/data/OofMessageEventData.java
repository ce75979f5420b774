/*
 * Holds one Oof message setting: audience type, enabled flag, reply message and body type. Each is
 * an Optional set once in the constructor and read back unchanged.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.jalretia.mobile.v2.as.commands.Optional;

public class OofMessageEventData
{
  private final Optional<OofAudienceType> mAudienceType;
  private final Optional<Boolean>         mEnabled;
  private final Optional<String>          mReplyMessage;
  private final Optional<String>          mBodyType;

  /**
   * Each constant carries its own fixed int tag, read through getTag and independent of the
   * constant's ordinal.
   */
  public enum OofAudienceType
  {
    INTERNALS( 4622 ),
    KNOWN_EXTERNAL( 4623 ),
    UNKNOWN_EXTERNAL( 4624 );

    private final int mTag;

    OofAudienceType( int tag )
    {
      mTag = tag;
    }

    public int getTag()
    {
      return mTag;
    }
  }

  public OofMessageEventData(
      Optional<OofAudienceType> audienceType,
      Optional<Boolean> enabled,
      Optional<String> replyMessage,
      Optional<String> bodyType)
  {
    mAudienceType = audienceType;
    mEnabled = enabled;
    mReplyMessage = replyMessage;
    mBodyType = bodyType;
  }

  public Optional<Boolean> getEnabled()
  {
    return mEnabled;
  }

  public Optional<String> getReplyMessage()
  {
    return mReplyMessage;
  }

  public Optional<String> getBodyType()
  {
    return mBodyType;
  }

  public Optional<OofAudienceType> getAudienceType()
  {
    return mAudienceType;
  }
}
