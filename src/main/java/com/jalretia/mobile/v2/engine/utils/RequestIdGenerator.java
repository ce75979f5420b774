/*
 * Issues request ids from a shared atomic counter that counts from 1 to 99999.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.google.inject.Singleton;

import java.util.concurrent.atomic.AtomicInteger;

@Singleton
public class RequestIdGenerator
{
  private final AtomicInteger mId;

  public RequestIdGenerator()
  {
    mId = new AtomicInteger(0);
  }

  public int nextId()
  {
    int nextId = mId.incrementAndGet();
    // When the increment reaches 100000, the counter is set to 0 and incremented again, so the
    // call returns 1.
    if(nextId > 99999) {
      mId.set(0);
      return mId.incrementAndGet();
    }
    else
    {
      return nextId;
    }
  }
}
