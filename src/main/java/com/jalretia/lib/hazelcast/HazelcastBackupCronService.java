/*
 * Backs up every Hazelcast store on a schedule. start registers this object with the cron
 * scheduler, and stop removes it. Each run asks the stores provider for all stores and calls
 * backup on each one in turn.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.switches.Service;
import com.jalretia.op.ModuleName;

import java.util.Collection;

public class HazelcastBackupCronService implements CronOperation, Service
{
    /**
     * Read as five-field cron, this fires at minute 0 of every hour.
     */
    private static final String CRON_STRING = "0 */1 * * *";
    private final HazelcastStoresProvider mHazelcastStoresProvider;
    private final CronSchedulerService mCronSchedulerService;
    /**
     * This is the id handed in through setId. getId returns null until setId has been called.
     */
    private String mId;

    @Inject
    public HazelcastBackupCronService(HazelcastStoresProvider hazelcastStoresProvider,
                                      CronSchedulerService            cronSchedulerService
    )
    {
        mHazelcastStoresProvider = hazelcastStoresProvider;
        mCronSchedulerService    = cronSchedulerService;
    }

    @Override
    public ModuleName getModule()
    {
        return ModuleName.CONFIG;
    }

    @Override
    public String getName()
    {
        return "HazelcastBackupCronService";
    }

    @Override
    public String getCronString()
    {
        return CRON_STRING;
    }

    @Override
    public String getId()
    {
        return mId;
    }

    @Override
    public void setId(String aId)
    {
        mId = aId;
    }

    @Override
    public void run()
    {
        // There is no catch here. An exception thrown by one store's backup ends this run, and the
        // stores after it wait for the next hour.
        Collection<HazelcastStore> stores = mHazelcastStoresProvider.getAllStores();
        for (HazelcastStore store : stores)
        {
            store.backup();
        }
    }

    @Override
    public void start() throws ServiceStartException
    {
        // updateCronOperation is the call that puts this operation on the schedule. Until start
        // runs, run is never triggered by the scheduler.
        mCronSchedulerService.updateCronOperation(this);
    }

    @Override
    public void stop()
    {
        mCronSchedulerService.removeCronOperation(this);
    }
}
