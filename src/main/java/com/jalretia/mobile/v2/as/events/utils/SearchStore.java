/*
 * Wraps a status that may be absent, read from JSON through the constructor.
 */
package com.jalretia.mobile.v2.as.events.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

/**
 * The Store element of a Search response and its status.
 */
public class SearchStore
{
  public enum Status
  {
    /**
     * Success is the only status, and its code is 1.
     */
    Success(1);

    private final int mCode;

    Status(int code)
    {
      mCode = code;
    }

    public int getCode()
    {
      return mCode;
    }
  }

  /**
   * Held as an Optional, so a Store without a status can still be represented.
   */
  private final Optional<Status> mStatus;

  @JsonCreator
  public SearchStore(@JsonProperty("status") Optional<Status> status)
  {
    mStatus = status;
  }

  public Optional<Status> getStatus()
  {
    return mStatus;
  }
}
