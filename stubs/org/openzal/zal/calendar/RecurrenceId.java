// Stand-in for the host mail server's API (org.openzal.zal): identifies one instance of a recurring series by its original start (UTC millis).
package org.openzal.zal.calendar;

public class RecurrenceId
{
  private final long mExceptionStartTimeUtc;

  public RecurrenceId(long exceptionStartTimeUtc)
  {
    mExceptionStartTimeUtc = exceptionStartTimeUtc;
  }

  public long getExceptionStartTimeUtc()
  {
    return mExceptionStartTimeUtc;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof RecurrenceId && ((RecurrenceId) other).mExceptionStartTimeUtc == mExceptionStartTimeUtc;
  }

  @Override
  public int hashCode()
  {
    return (int) (mExceptionStartTimeUtc ^ (mExceptionStartTimeUtc >>> 32));
  }

  @Override
  public String toString()
  {
    return String.valueOf(mExceptionStartTimeUtc);
  }
}
