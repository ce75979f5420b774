// Stand-in for the host mail server's API (org.openzal.zal): the hits of a mailbox search, read one by one.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.NoSuchElementException;

public class QueryResults
{
  @NotNull private final List<Item> mItems;
  private int mPosition;

  public QueryResults(@NotNull List<Item> items)
  {
    mItems = items;
    mPosition = 0;
  }

  public boolean hasNext()
  {
    return mPosition < mItems.size();
  }

  @NotNull
  public SearchHit getNext()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    return new SearchHit(mItems.get(mPosition++));
  }

  /** Moves so the next hit returned is the one at the position (counted from the first hit). */
  public void skipToHit(int position)
  {
    mPosition = Math.max(0, Math.min(position, mItems.size()));
  }

  public void close()
  {
    // Only moves past the last hit; the host's results also release search resources.
    mPosition = mItems.size();
  }
}
