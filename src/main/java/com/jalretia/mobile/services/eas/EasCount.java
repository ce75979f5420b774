/*
 * An immutable value holding an id, a year and a count of active mailboxes. max gives back either
 * this object or a copy with a higher count, so a peak can only rise. equals and hashCode compare
 * all three fields.
 */
package com.jalretia.mobile.services.eas;

class EasCount
{
    private final String mUniqueId;

    public String getUniqueId()
    {
        return mUniqueId;
    }

    public int getYear()
    {
        return mYear;
    }

    public long getNumActiveMailboxes()
    {
        return mNumActiveMailboxes;
    }

    private final int  mYear;
    private final long mNumActiveMailboxes;

    EasCount(String uniqueId, int year, long numActiveMailboxes)
    {
        mUniqueId = uniqueId;
        mYear = year;
        mNumActiveMailboxes = numActiveMailboxes;
    }

    /**
     * The id and year are kept unchanged. With a count of 7, max(5) and max(7) return this object,
     * while max(9) returns a new count of 9.
     */
    public EasCount max(long currentActiveEasMailboxes)
    {
        if(currentActiveEasMailboxes > mNumActiveMailboxes)
        {
            return new EasCount(mUniqueId, mYear, currentActiveEasMailboxes);
        }
        else return this;

    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EasCount easCount = (EasCount) o;

        if (mYear != easCount.mYear) return false;
        if (mNumActiveMailboxes != easCount.mNumActiveMailboxes) return false;
        return mUniqueId.equals(easCount.mUniqueId);
    }

    @Override
    public int hashCode()
    {
        int result = mUniqueId.hashCode();
        result = 31 * result + mYear;
        // Folds the 64-bit count into an int by XOR-ing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (mNumActiveMailboxes ^ (mNumActiveMailboxes >>> 32));
        return result;
    }
}
