/*
 * Schedules a daily blob move to the current secondary volume. start() builds the cron string from
 * the configured move start time and hands this object to the scheduler, and stop() removes it.
 * refresh() rebuilds the string after a property change and re-registers only if the scheduler
 * already holds this operation. Each scheduled run() checks the license, the move-scheduling
 * property and the module switch. It then wraps a ZEMoveBlobOperation in a LegacyOperationProxy
 * and queues it with the OperationManager.
 */
package com.jalretia.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.license.LicenseManager;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.powerstore.ZEMoveBlobOperation;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.powerstore.services.PowerstoreModuleSwitches;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class MoveOperationService implements CronOperation, Service
{
    /**
     * Set by the scheduler through setId; null until then.
     */
    private String                       mId = null;
    /**
     * Null until refresh() runs, so getCronString() has no schedule before start().
     */
    private       String                 mCronString = null;
    private final CronSchedulerService   mCronSchedulerService;
    private final Provisioning           mProvisioning;
    private final StoreAccessorProvider  mStoreAccessorProvider;
    private final MailboxManager         mMailboxManager;
    private final BlobMoverExceptionReceiver mExceptionReceiver;
    private final PowerstoreProperties   mPowerstoreProperties;
    private final ConfigAccessor         mConfigAccessor;
    private final PowerstoreModuleSwitches mPowerstoreModuleSwitches;
    private final OperationManager       mOperationManager;
    private final LicenseManager         mLicenseManager;
    private final ActivityManager mActivityManager;
    private final GzipStreamWrapper mGzipStreamWrapper;

    @Inject
    public MoveOperationService(
            CronSchedulerService cronSchedulerService,
            Provisioning provisioning,
            StoreAccessorProvider storeAccessorProvider,
            MailboxManager mailboxManager,
            BlobMoverExceptionReceiver exceptionReceiver,
            PowerstoreProperties powerstoreProperties,
            ConfigAccessor configAccessor,
            PowerstoreModuleSwitches powerstoreModuleSwitches,
            OperationManager operationManager,
            LicenseManager licenseManager,
            ActivityManager activityManager,
            GzipStreamWrapper gzipStreamWrapper
    )
    {
        mCronSchedulerService = cronSchedulerService;
        mProvisioning = provisioning;
        mStoreAccessorProvider = storeAccessorProvider;
        mMailboxManager = mailboxManager;
        mExceptionReceiver = exceptionReceiver;
        mPowerstoreProperties = powerstoreProperties;
        mConfigAccessor = configAccessor;
        mPowerstoreModuleSwitches = powerstoreModuleSwitches;
        mOperationManager = operationManager;
        mLicenseManager = licenseManager;
        mActivityManager = activityManager;
        mGzipStreamWrapper = gzipStreamWrapper;
    }

    @Override
    public ModuleName getModule()
    {
        return ModuleName.POWERSTORE;
    }

    @Override
    public String getName()
    {
        return "MoveBlob";
    }

    @Override
    public String getCronString()
    {
        return mCronString;
    }

    @Override
    public String getId()
    {
        return mId;
    }

    @Override
    public void setId(String id)
    {
        mId = id;
    }

    @Override
    public void run()
    {

        // Without a license for the named module the run ends here, before any property or volume
        // is read.
        if( !mLicenseManager.getLicense().isModuleLicensed("ZxBackup") )
        {
            ZELog.backup.warn("Operation ignored since license is not valid: " + getName());
            return;
        }

        if (mPowerstoreProperties.isMoveSchedulingEnabled()
            && mPowerstoreModuleSwitches.getModuleSwitch().isOn()
        )
        {
            // Stays null when the zimbra user cannot be looked up; the operation is then still
            // built and queued with a null account.
            Account zimbra = null;

            try
            {
                zimbra = mProvisioning.getZimbraUser();
            }
            catch (ZimbraException ignored)
            {
            }

            StoreVolume.getCurrentMessageVolume();
            // Blobs go to the current secondary message volume; with none configured the run logs
            // a warning and queues nothing.
            StoreVolume destinationVolume = StoreVolume.getCurrentSecondaryMessageVolume();

            if(destinationVolume == null){
                ZELog.backup.warn("Operation ignored since no secondary volume found.");
                return;
            }

            // The destination accessor is looked up by the volume's id string.
            StoreAccessor destinationStore= mStoreAccessorProvider.get(destinationVolume.getId());


            ZEMoveBlobOperation syncOp = new ZEMoveBlobOperation(
                    zimbra,
                    "Cron",
                    mProvisioning,
                    mStoreAccessorProvider,
                    mMailboxManager,
                    mActivityManager,
                    mExceptionReceiver,
                    mConfigAccessor,
                    mPowerstoreProperties,
                    destinationStore,
                    mGzipStreamWrapper
            );

            syncOp.setMustNotify(true);
            syncOp.setGlobalOperation(false);

            // The legacy operation is wrapped so OperationManager can queue it; if the queue
            // refuses it, the message is logged at info level and nothing runs until the next cron
            // firing.
            Operation operation = new LegacyOperationProxy(syncOp);
            try
            {
                mOperationManager.queueOperation(operation);
            }
            catch (UnableToQueueOperationError ex)
            {
                ZELog.powerstore.info(ex.getMessage());
            }
        }
    }

    @Override
    public void start()
            throws ServiceStartException
    {
        // refresh() must come first so the scheduler receives a non-null cron string; refresh
        // alone does not register, since it updates only operations the scheduler already has.
        refresh();
        mCronSchedulerService.updateCronOperation(this);
    }

    @Override
    public void stop()
    {
        // Removes the schedule; an operation already queued with OperationManager is not touched
        // here.
        mCronSchedulerService.removeCronOperation(this);
    }

    public void refresh()
    {
        int startTime = mPowerstoreProperties.getMoveStartTime();
        // Five cron fields with minute 0 and the start time as hour: a start time of 3 gives "0 3
        // * * *", one run per day at 03:00.
        mCronString = "0 " + startTime + " * * *";

        // Only an already registered operation is updated, so calling refresh() before start()
        // just stores the string.
        if (mCronSchedulerService.hasCronOperation(this))
        {
            mCronSchedulerService.updateCronOperation(this);
        }
    }
}
