/*
 * Keeps the year's peak count of active EAS mailboxes in one config key, stored as
 * "id:year:count". readValue returns the stored value only when it matches both the current year
 * and the given id; otherwise it returns a fresh zero count. writeValue stores only counts for the
 * current year and flushes right away.
 */
package com.jalretia.mobile.services.eas;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;

import java.util.Calendar;

import org.openzal.zal.lib.Clock;

public class ActiveEasReadWriter
{
    private static final String       sMaxEasActivated = "max-eas-activated";
    private final ConfigAccessor mConfigAccessor;
    private final Clock          mClock;

    @Inject
    public ActiveEasReadWriter(ConfigAccessor mConfigAccessor, Clock mClock)
    {
        this.mConfigAccessor = mConfigAccessor;
        this.mClock = mClock;
    }

    private int getCurrentYear()
    {
        return mClock.getCurrentTime().get(Calendar.YEAR);
    }

    public EasCount readValue(String uniqueId)
    {
        String key = sMaxEasActivated;
        String value = "";
        // When the key is missing, the empty default splits into one token, so the method falls
        // through to a zero count. A non-numeric year or count makes valueOf throw, and the
        // exception reaches the caller.
        String[] tokens = mConfigAccessor.get(key, value).split(":");
        if(tokens.length == 3)
        {
            EasCount easCount = new EasCount(tokens[0], Integer.valueOf(tokens[1]), Long.valueOf(tokens[2]));
            // A stored "id:Y:7" yields a count of 7 only when Y is the current year and id equals
            // uniqueId; a new year or a different id restarts at 0.
            if(easCount.getYear() == getCurrentYear() && easCount.getUniqueId().equals(uniqueId))
            {
                return easCount;
            }
        }
        return new EasCount(uniqueId, getCurrentYear(), 0);
    }

    public void writeValue(EasCount easCount)
    {
        // A count from another year is dropped, so a value read before the year rolls over cannot
        // overwrite the new year's record.
        if(easCount.getYear() != getCurrentYear())
        {
            return;
        }
        String newConfig = easCount.getUniqueId()+":"+easCount.getYear()+":"+easCount.getNumActiveMailboxes();
        mConfigAccessor.set(sMaxEasActivated, newConfig);
        // The flush persists the new value at once instead of leaving it only in memory.
        mConfigAccessor.flush();
    }
}
