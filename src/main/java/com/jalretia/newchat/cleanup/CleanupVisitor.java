/*
 * Decides, for each chat user, whether the user, its buddy relationships and its stored events
 * still belong in the database, checking accounts through Provisioning and event age against the
 * injected Clock. visitUser first runs cleanUserAccount, and if the user was deleted nothing else
 * is checked. Otherwise it removes relationships whose buddy account is gone or known by another
 * name, then events older than thirty days.
 */
package com.jalretia.newchat.cleanup;

import com.google.inject.Inject;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.UserVisitor;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

class CleanupVisitor implements UserVisitor
{

  /**
   * Thirty days in milliseconds: 1000 × 60 × 60 × 24 × 30 = 2,592,000,000, which is above the int
   * range, so the L suffix keeps the product in long arithmetic.
   */
  private final static long MAX_EVENT_LIFE_IN_MS = 1000L * 60 * 60 * 24 * 30;

  private final Provisioning mProvisioning;
  private final Clock mClock;

  @Inject
  public CleanupVisitor(
    Provisioning provisioning, Clock clock)
  {
    super();
    mProvisioning = provisioning;
    mClock = clock;
  }

  @Override
  public void visitUser(User user)
    throws ChatDbException
  {
    // Tags the log context with this user; the finally block ends it on every exit, including the
    // early return after a deletion.
    CurrentLogContext
      .begin()
      .setUser(user)
      .freeze();

    try
    {
      ZELog.chat.debug("Checking user " + user.getAddress().toString());
      if(cleanUserAccount(user))
        return;

      // Iterates a copy so removeRelationship can change the user's relationships during the loop.
      List<Relationship> relationshipList = new ArrayList<>(user.getRelationships());
      for (Relationship relationship : relationshipList) {
        Account account = mProvisioning.getAccountByName(relationship.getBuddyAddress().toString());
        // A buddy is dropped when no account has its address, or when the account's name differs
        // from the address ignoring case, meaning the address is not the account's own name.
        if (account == null ||
            !account.getName().equalsIgnoreCase(relationship.getBuddyAddress().toString()))
        {
          ZELog.chat.info("Removing friendship " + relationship.getBuddyAddress());
          user.removeRelationship(relationship.getBuddyAddress());
        }
      }

      // Events stamped before now minus thirty days are deleted; for example, now = 3,000,000,000
      // gives a cutoff of 407,200,000.
      long expiredTime = mClock.now() - MAX_EVENT_LIFE_IN_MS;
      for(final Event event : user.getStoredEvents())
      {
        if(event.getTimestamp() < expiredTime)
        {
          ZELog.chat.info("Removing old message from" + event.getSender().toString());
          user.deleteEvent(event.getId());
        }
      }
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  /**
   * Deletes the user and returns true when its account is missing, is not on this server, or has a
   * name differing from the user's address (an alias); returns false otherwise.
   */
  private boolean cleanUserAccount(User user) {
    boolean removed = false;
    Account account = mProvisioning.getAccountByName(user.getAddress().toString());

    if(account == null || !mProvisioning.onLocalServer(account))
    {
      ZELog.chat.info("Removing user " + user.getAddress().toString());
      user.delete();
      removed = true;
    }
    else
    {
      if(!user.getAddress().toString().equalsIgnoreCase(account.getName()))
      {
        ZELog.chat.info("Removing alias user " + user.getAddress().toString());
        user.delete();
        removed = true;
      }
    }

    return removed;
  }
}
