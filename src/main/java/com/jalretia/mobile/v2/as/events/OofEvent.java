/*
 * Describes an out-of-office setting: an optional enabled flag, an optional time window and a list
 * of message data. getStateType reduces the optional fields to one of three OofStateType values,
 * each carrying a numeric code. The encoder reads the state, times and messages through the
 * getters.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.OofMessageEventData;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class OofEvent implements Event {
  /**
   * Each constant holds its own code (0, 1 or 2), so reordering the constants leaves getCode
   * unchanged.
   */
  public enum OofStateType {
    DISABLED(0),
    GLOBAL(1),
    TIME_BASE(2);

    private final int mCode;

    OofStateType(int code) {
      mCode = code;
    }

    public int getCode() {
      return mCode;
    }
  }

  private final Optional<Boolean> mOofEnabled;
  private final Optional<Date> mFromTime;
  private final Optional<Date> mUntilTime;
  private final List<OofMessageEventData> mMessageDataList;

  public OofEvent(Optional<Boolean> oofEnabled, Optional<Date> fromTime,
                  Optional<Date> untilTime, List<OofMessageEventData> messageDataList) {
    mOofEnabled = oofEnabled;
    mFromTime = fromTime;
    mUntilTime = untilTime;
    mMessageDataList = messageDataList;
  }

  /**
   * An explicit false flag wins first. With the flag absent and both times set, the result is
   * TIME_BASE. With the flag true and only fromTime set, it is GLOBAL. With the flag false and
   * both times set, it is still DISABLED.
   */
  public OofStateType getStateType() {
    if (mOofEnabled.hasValue() && !mOofEnabled.getValue()) {
      return OofStateType.DISABLED;
    }

    if (mFromTime.hasValue() && mUntilTime.hasValue()) {
      return OofStateType.TIME_BASE;
    }

    return OofStateType.GLOBAL;
  }

  public Optional<Date> getFromTime() {
    return mFromTime;
  }

  public Optional<Date> getUntilTime() {
    return mUntilTime;
  }

  public List<OofMessageEventData> getMessageDataList() {
    return mMessageDataList;
  }

  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}
