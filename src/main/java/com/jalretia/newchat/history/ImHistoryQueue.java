/*
 * A shared buffer of history lines. Producers add one entry at a time, and a consumer takes
 * everything with drain, which copies and clears under the same lock as add, so no entry is taken
 * twice or slips in between the copy and the clear.
 */
package com.jalretia.newchat.history;

import com.google.inject.Singleton;
import com.jalretia.newchat.address.SpecificAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat lines waiting to be written to the history of their owner's mailbox.
 */
@Singleton
public class ImHistoryQueue
{
  /**
   * An immutable record of one line. mAccountId selects the owner's account, and mPeer groups
   * lines into conversations.
   */
  public static class Entry
  {
    public final String          mAccountId;
    public final SpecificAddress mPeer;
    public final SpecificAddress mFrom;
    public final SpecificAddress mTo;
    public final String          mText;
    public final long            mTimestamp;

    Entry(String accountId, SpecificAddress peer, SpecificAddress from, SpecificAddress to, String text, long timestamp)
    {
      mAccountId = accountId;
      mPeer = peer;
      mFrom = from;
      mTo = to;
      mText = text;
      mTimestamp = timestamp;
    }
  }

  private final List<Entry> mEntries = new ArrayList<Entry>();

  public synchronized void add(String accountId, SpecificAddress peer, SpecificAddress from, SpecificAddress to, String text, long timestamp)
  {
    mEntries.add(new Entry(accountId, peer, from, to, text, timestamp));
  }

  public synchronized List<Entry> drain()
  {
    // The copy is returned, so the caller can iterate it while new entries are being added.
    List<Entry> entries = new ArrayList<Entry>(mEntries);
    mEntries.clear();
    return entries;
  }
}
