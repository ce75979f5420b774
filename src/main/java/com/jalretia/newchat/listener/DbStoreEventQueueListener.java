/*
 * Keeps a private copy of the events that pass through an observed queue, and writes the pending
 * ones to the database for one user when that queue is flushed. Events are added to the copy as
 * they are queued and removed by id when popped or removed. Attach, detach and the event-less
 * queued notification do nothing.
 */
package com.jalretia.newchat.listener;

import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.db.modifiers.UserModifier;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventQueue;
import com.jalretia.newchat.exceptions.ChatDbException;

public class DbStoreEventQueueListener implements EventQueueListener {

  private final EventQueue mEventQueue;
  private       int        mUserId;
  private       UserModifier mUserModifier;

  public DbStoreEventQueueListener( int user, UserModifier usermodifier ) {
    mUserId = user;
    mUserModifier = usermodifier;
    mEventQueue = new EventQueue();
  }

  @Override
  public void onAttached( EventQueue queue ) {

  }

  @Override
  public void onDetached( EventQueue queue ) {

  }

  @Override
  public void onEventQueued( EventQueue queue, Event e ) {
    mEventQueue.queueEvent( e );
  }

  @Override
  public void onEventPopped( EventQueue queue, Event e ) {
    // Removing by id keeps the copy in step with the observed queue, so events already popped are
    // not stored on flush.
    mEventQueue.removeEvent( e.getId() );
  }

  @Override
  public void onQueueFlushed( EventQueue queue ) {
    storeEventsOnDb();
  }

  @Override
  public void onEventRemoved( EventQueue queue, Event e ) {
    mEventQueue.removeEvent( e.getId() );
  }


  @Override
  public void onEventQueued( EventQueue queue ) {

  }

  /**
   * Saves the Events currently in EventQueue to DB
   */
  public void storeEventsOnDb() {
    Event e;

    while( true ) {
      // Drains the copy until pool returns null. A ChatDbException is logged and the loop goes on
      // to the next event rather than stopping.
      e = mEventQueue.pool();
      if( e != null ) {
        try {
          mUserModifier.storeEvent( mUserId, e );
        }
        catch( ChatDbException ex ) {
          ZELog.chat.err( "Cannot store events for user "+mUserId+": "+ex.getMessage() );
        }
      }
      else {
        break;
      }
    }
  }

  public int getUserId() {
    return this.mUserId;
  }

}
