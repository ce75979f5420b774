/*
 * Wires the Powerstore module into the host's module lifecycle. The constructor fills the
 * properties, the operation policies and the PAPI handler map, which getHandlerFactory and
 * getHandlerProvider both return. startServerMode queues a volume-fixing operation and starts the
 * module when the properties allow it, and stop turns the module switch off. While the module
 * switch is on, licenseChanged turns the store-manager override and indexer switches on or off to
 * follow the license. The same PowerstoreProperties and PowerstoreModuleSwitches types are also
 * read by MoveOperationService.
 */
package com.jalretia.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleProperties;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.PowerstoreModuleStarter;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.license.LicenseManager;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.ModuleName;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.policies.OperationPolicyManager;
import com.jalretia.op.policies.PowerstoreOperationPolicyPopulator;
import com.jalretia.op.powerstore.ZEFixVolumeOperation;
import com.jalretia.powerstore.papi.PowerstorePapiHandlerPopulator;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.powerstore.properties.PowerstorePropertyPopulator;
import com.jalretia.powerstore.services.PowerstoreModuleSwitches;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class PowerstoreModule implements ZEModule
{
    /**
     * Identifier returned by getModuleName(); the license check in licenseChanged uses
     * ModuleName.POWERSTORE instead.
     */
    @NotNull
    public static final String MODULE_NAME = "ZxPowerstore";

    private final PowerstoreModuleSwitches   mModuleSwitches;
    private final PowerstoreProperties       mPowerstoreProperties;
    private final ConfigAccessor             mConfigAccessor;
    private final Provisioning               mProvisioning;
    /**
     * Created here rather than injected, and filled once by the handler populator in the
     * constructor.
     */
    private final PapiHandlerProviderMap     mPapiHandlerProviderMap = new PapiHandlerProviderMap();
    private final StoreAccessorProvider      mStoreAccessorProvider;
    private final PowerstoreModuleStarter    mPowerstoreModuleStarter;
    private final OperationManager           mOperationManager;
    private final MailboxManager             mMailboxManager;
    private final LicenseManager             mLicenseManager;
    private final ZENotifier                 mZeNotifier;


    @Inject
    public PowerstoreModule(
            Provisioning provisioning,
            StoreAccessorProvider storeAccessorProvider,
            PowerstoreModuleSwitches moduleSwitches,
            PowerstorePropertyPopulator propertyPopulator,
            PowerstoreProperties powerstoreProperties,
            ConfigAccessor configAccessor,
            PowerstoreModuleStarter powerstoreModuleStarter,
            OperationManager operationManager,
            OperationPolicyManager operationPolicyManager,
            PowerstoreOperationPolicyPopulator operationPolicyPopulator,
            PowerstorePapiHandlerPopulator powerstorePapiHandlerPopulator,
            MailboxManager mailboxManager,
            LicenseManager licenseManager,
            ZENotifier zeNotifier
    )
    {
        mStoreAccessorProvider = storeAccessorProvider;
        mPowerstoreModuleStarter = powerstoreModuleStarter;
        mOperationManager = operationManager;
        mMailboxManager = mailboxManager;
        mLicenseManager = licenseManager;
        mZeNotifier = zeNotifier;
        mModuleSwitches = moduleSwitches;
        mConfigAccessor = configAccessor;
        mProvisioning = provisioning;
        mPowerstoreProperties = powerstoreProperties;
        // Population happens in the constructor, so properties, policies and handlers are in place
        // before any start method or getter is called.
        mPowerstoreProperties.populate(propertyPopulator);
        operationPolicyPopulator.populate(operationPolicyManager);
        powerstorePapiHandlerPopulator.populate(mPapiHandlerProviderMap);
    }

    @Override
    public PapiHandlerProviderMap getHandlerFactory()
    {
        return mPapiHandlerProviderMap;
    }

    @Override
    public String getLoggerName()
    {
        // The commercial name of POWERSTORE, which is also passed as the source name of the
        // fix-volume operation.
        return ModuleName.POWERSTORE.getCommercialName();
    }

    @Override
    public boolean allowDelegatedAdmin()
    {
        return false;
    }

    @NotNull
    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }




    @Override
    public void startServerMode()
            throws ZxError
    {
        // With the startup property off, neither the fix-volume operation nor the module starter
        // runs here.
        if( mPowerstoreProperties.isModuleEnabledOnStartup() )
        {
            // The fix-volume operation is only queued here, not run, before the starter is called.
            startFixVolumeOperation();
            mPowerstoreModuleStarter.start();
        }

    }

    private void startFixVolumeOperation()
    {
        try
        {
            // getZimbraUser is called while building the operation; a ZimbraException there is
            // swallowed and nothing is queued.
            ZEFixVolumeOperation op = new ZEFixVolumeOperation(
                mProvisioning.getZimbraUser(),
                getLoggerName(),
                mProvisioning,
                mStoreAccessorProvider,
                mConfigAccessor,
                mPowerstoreProperties,
                mMailboxManager,
                mZeNotifier
            );

            Operation operation = new LegacyOperationProxy(op);
            mOperationManager.queueOperation(operation);
        }
        catch(ZimbraException ignored)
        { }
        catch (UnableToQueueOperationError ex)
        {
            // A refused queue is logged at info level and startup continues.
            ZELog.powerstore.info(ex.getMessage());
        }
    }

    /**
     * Console mode starts nothing for this module.
     */
    @Override
    public void startConsoleMode()
            throws ZxError
    {
    }

    @Override
    public void stop()
            throws ZxError
    {
        // Only the module switch is turned off here; licenseChanged is what turns off the other
        // two switches when the license lapses.
        mModuleSwitches.getModuleSwitch().turnOff();
    }

    @Override
    public void licenseChanged()
    {
        // License changes are ignored while the module switch is off.
        if( mModuleSwitches.getModuleSwitch().isOn() )
        {
            if( mLicenseManager.getLicense().isModuleLicensed(ModuleName.POWERSTORE.toString()) )
            {
                // One notification object is passed to both switches.
                SwitchConditionNotification notification = new SwitchConditionNotification();

                // Each switch is turned on in its own try, so a failure on the store-manager
                // override still lets the indexer switch start; this first try catches any
                // Exception, the second only ServiceStartException.
                try
                {
                    mModuleSwitches.getOverrideZimbraStoreManagerSwitch().turnOn(notification);
                }
                catch (Exception e)
                {
                    ZELog.powerstore.crit(Utils.exceptionToString(e));
                }

                try
                {
                    mModuleSwitches.getIndexerManagerSwitch().turnOn(notification);
                }
                catch (Service.ServiceStartException e)
                {
                    ZELog.powerstore.crit(Utils.exceptionToString(e));
                }
            }
            else
            {
                // Without a license both switches are turned off, but the module switch stays on,
                // so a later license change can turn them on again.
                mModuleSwitches.getOverrideZimbraStoreManagerSwitch().turnOff();
                mModuleSwitches.getIndexerManagerSwitch().turnOff();
            }
        }
    }

    @Override
    public boolean isEnabledOnMigMode()
    {
        return false;
    }

    public long getSpaceThreshold()
    {
        // Looked up in the properties on each call rather than cached.
        return mPowerstoreProperties.get("ZxPowerstore_SpaceThreshold").getLong();
    }

    @Override
    public PapiHandlerProviderMap getHandlerProvider()
    {
        return mPapiHandlerProviderMap;
    }





    @Override
    public ModuleProperties getModuleProperties(){

        return mPowerstoreProperties;
    }

    @Override
    public ServiceSwitchProvider getSwitchProvider()
    {
        return mModuleSwitches;
    }

}
