/*
 * Packs the counters inherited from BackupStatistics into a fresh container under fixed keys:
 * checked accounts, items and digests, active backed-up accounts, and the last account.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

public class CoherencyCheckStatistics extends BackupStatistics
{
    @Override
    public Container getStatistics()
    {
        Container statistics = new ContainerImpl();

        statistics.putLong("numCheckedAccounts", mCountCheckedAccounts);
        statistics.putLong("numCheckedItems", mCountCheckedItems);
        statistics.putLong("numActiveBackupedAccounts", mCountActiveAccounts);
        statistics.putString("lastAccount", mLastAccount);
        statistics.putLong("numCheckedDigests", mCountCheckedDigests);

        return statistics;
    }
}
