// Stand-in for the host mail server's API (org.openzal.zal): identifies a redolog transaction (time + counter).
package org.openzal.zal.redolog;

import java.io.DataOutput;
import java.io.IOException;

public class TransactionId
{
  private int mTime;
  private int mCounter;

  public TransactionId()
  {
    this(0, 0);
  }

  public TransactionId(int time, int counter)
  {
    mTime = time;
    mCounter = counter;
  }

  public void deserialize(RedoLogInput in) throws IOException
  {
    mTime = in.readInt();
    mCounter = in.readInt();
  }

  public void serialize(DataOutput out) throws IOException
  {
    out.writeInt(mTime);
    out.writeInt(mCounter);
  }

  public boolean equals(TransactionId other)
  {
    return other != null && other.mTime == mTime && other.mCounter == mCounter;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof TransactionId && equals((TransactionId) other);
  }

  @Override
  public int hashCode()
  {
    return 31 * mTime + mCounter;
  }

  @Override
  public String toString()
  {
    return mTime + "-" + mCounter;
  }
}
