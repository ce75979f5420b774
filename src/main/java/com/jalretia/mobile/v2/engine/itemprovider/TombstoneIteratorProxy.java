/*
 * Flattens a stream of tombstone records into one ItemInfo per deleted id. The ids of each record
 * are walked in turn, and every item produced carries that record's sequence and date. Records
 * with an empty id list are passed over without producing anything. Both hasNext and next advance
 * lazily through provideNext, so the source is only read when the current id list is used up.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.util.Collections;
import java.util.Iterator;

import org.openzal.zal.ItemInfo;

public class TombstoneIteratorProxy implements Iterator<ItemInfo>
{
  private final Iterator<TombstoneInfo> mTombstoneDbIterator;
  private Iterator<Integer> mCurrentIdsIterator;
  private int mSequence = 0;
  private long mDate = 0;

  public TombstoneIteratorProxy(Iterator<TombstoneInfo> tombstoneDbIterator)
  {
    mTombstoneDbIterator = tombstoneDbIterator;
    mCurrentIdsIterator = Collections.<Integer>emptyList().iterator();
  }

  private void provideNext()
  {
    // Keeps pulling records until one has at least one id or the source runs out. After the last
    // record, the current iterator is left exhausted.
    while( !mCurrentIdsIterator.hasNext() && mTombstoneDbIterator.hasNext() )
    {
      if( mTombstoneDbIterator.hasNext() )
      {
        TombstoneInfo info = mTombstoneDbIterator.next();
        mSequence = info.sequence;
        mDate = info.date;
        mCurrentIdsIterator = info.ids.iterator();
      }
    }
  }

  @Override
  public boolean hasNext()
  {
    provideNext();
    return mCurrentIdsIterator.hasNext();
  }

  @Override
  public ItemInfo next()
  {
    provideNext();
    // If no ids remain, this next call throws NoSuchElementException from the exhausted list
    // iterator.
    int id = mCurrentIdsIterator.next();
    return new ItemInfo(id, mSequence, mDate);
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
