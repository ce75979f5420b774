/*
 * Tracks recently pushed message ids in a bounded, lock-guarded list so the same message is not
 * pushed twice while it is still recorded. Callers lock an id before pushing and may unlock it to
 * allow that id again.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class that has the purpose of preventing pushing duplicated message
 * to mobile device.
 *
 * The verification is done intercepting message id of pushing message.
 */
@Singleton
public class MailDeduplicator
{
  /**
   * Default bound used by the injected constructor.
   */
  private final static int MAX_MESSAGE_ID = 1024;

  private final LinkedList<String> mMessageIdQueue;
  private final ReentrantLock      mLock;

  private final int mMaxMessageId;

  @Inject
  public MailDeduplicator()
  {
    this( MAX_MESSAGE_ID );
  }

  public MailDeduplicator( int maxMessageId )
  {
    mMaxMessageId = maxMessageId;
    mMessageIdQueue = new LinkedList<String>();
    mLock = new ReentrantLock();
  }

  /**
   * Returns true when the id was newly recorded, false when already present; null or empty ids are
   * allowed but never recorded.
   */
  public boolean lockMessageId( String id )
  {
    if( id == null || id.isEmpty() )
    {
      return true;
    }

    mLock.lock();
    try
    {
      if( mMessageIdQueue.contains( id ) )
      {
        return false;
      }

      // At the bound, the oldest id at the tail is dropped before the new one is pushed to the
      // head, so the list never exceeds the bound.
      if( mMessageIdQueue.size() >= mMaxMessageId )
      {
        mMessageIdQueue.removeLast();
      }
      mMessageIdQueue.push( id );
    }
    finally
    {
      mLock.unlock();
    }
    return true;
  }

  /**
   * Removing an unknown, null or empty id does nothing.
   */
  public void unlockMessageId( String id )
  {
    if( id == null || id.isEmpty() )
    {
      return;
    }

    mLock.lock();
    try
    {
      mMessageIdQueue.remove( id );
    }
    finally
    {
      mLock.unlock();
    }
  }
}
