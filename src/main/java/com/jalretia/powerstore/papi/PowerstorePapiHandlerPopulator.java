/*
 * Registers the Powerstore API command names against handler instances supplied by Guice
 * injection. populate first adds the common handler set the factory builds for the POWERSTORE
 * module and its switches. It then puts each module-specific command. Five commands (doMoveBlobs,
 * doDeduplicate, doMoveVolumeBlobs, doCheckBlobs, doFixVolumes) are wrapped in
 * PowerstoreThreadCheck so they refuse to run while the module switch is off. The others are
 * registered directly and run whatever the switch state.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.PapiHandlerPopulator;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.op.ModuleName;
import com.jalretia.powerstore.services.PowerstoreModuleSwitches;

public class PowerstorePapiHandlerPopulator implements PapiHandlerPopulator
{

  /**
   * Builds the common handler populator for this module from the module name and switches.
   */
  private final CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory;
  /**
   * Shared by the common populator and by every PowerstoreThreadCheck wrapper, so all of them read
   * the same switch.
   */
  private final PowerstoreModuleSwitches          mModuleSwitches;

  private final GetAllVolumesHandler              mGetAllVolumesHandler;
  private final DoCreateVolumeHandler             mDoCreateVolumeHandler;
  private final DoDeleteVolumeHandler             mDoDeleteVolumeHandler;
  private final DoMoveBlobsHandler                mDoMoveBlobsHandler;
  private final SetHSMPolicyHandler               mSetHSMPolicyHandler;
  private final GetHSMPolicyHandler               mGetHSMPolicyHandler;
  private final DoUpdateVolumeHandler             mDoUpdateVolumeHandler;
  private final DoToggleHSMOnNEHandler            mDoToggleHSMOnNEHandler;
  private final RemoveHSMPolicyHandler            mRemoveHSMPolicyHandler;
  private final DoDeduplicateHandler              mDoDeduplicateHandler;
  private final DoMoveVolumeBlobsHandler          mDoMoveVolumeBlobsHandler;
  private final GetVolumeStatsHandler             mGetVolumeStatsHandler;
  private final DoCheckStoresBlob                 mDoCheckStoresBlob;
  private final DoFixVolumeHandler                mDoFixVolumeHandler;
  private final S3ConnectionTester                mS3ConnectionTester;
  private final AddS3StoreHandler                 mAddS3StoreHandler;
  private final RemoveS3OrphanedMailboxesHandler  mRemoveS3OrphanedMailboxesHandler;

  /**
   * Only stores the injected handlers; nothing is registered until populate is called.
   */
  @Inject
  public PowerstorePapiHandlerPopulator(
      CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
      PowerstoreModuleSwitches moduleSwitches,
      GetAllVolumesHandler getAllVolumesHandler,
      DoCreateVolumeHandler doCreateVolumeHandler,
      DoDeleteVolumeHandler doDeleteVolumeHandler,
      DoMoveBlobsHandler doMoveBlobsHandler,
      SetHSMPolicyHandler setHSMPolicyHandler,
      GetHSMPolicyHandler getHSMPolicyHandler,
      DoUpdateVolumeHandler doUpdateVolumeHandler,
      DoToggleHSMOnNEHandler doToggleHSMOnNEHandler,
      RemoveHSMPolicyHandler removeHSMPolicyHandler,
      DoDeduplicateHandler doDeduplicateHandler,
      DoMoveVolumeBlobsHandler doMoveVolumeBlobsHandler,
      GetVolumeStatsHandler getVolumeStatsHandler,
      DoCheckStoresBlob doCheckStoresBlob,
      DoFixVolumeHandler doFixVolumeHandler,
      S3ConnectionTester s3ConnectionTester,
      AddS3StoreHandler addS3StoreHandler,
      RemoveS3OrphanedMailboxesHandler removeS3OrphanedMailboxesHandler
  )
  {
    this.commonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = moduleSwitches;
    mGetAllVolumesHandler = getAllVolumesHandler;
    mDoCreateVolumeHandler = doCreateVolumeHandler;
    mDoDeleteVolumeHandler = doDeleteVolumeHandler;
    mDoMoveBlobsHandler = doMoveBlobsHandler;
    mSetHSMPolicyHandler = setHSMPolicyHandler;
    mGetHSMPolicyHandler = getHSMPolicyHandler;
    mDoUpdateVolumeHandler = doUpdateVolumeHandler;
    mDoToggleHSMOnNEHandler = doToggleHSMOnNEHandler;
    mRemoveHSMPolicyHandler = removeHSMPolicyHandler;
    mDoDeduplicateHandler = doDeduplicateHandler;
    mDoMoveVolumeBlobsHandler = doMoveVolumeBlobsHandler;
    mGetVolumeStatsHandler = getVolumeStatsHandler;
    mDoCheckStoresBlob = doCheckStoresBlob;
    mDoFixVolumeHandler = doFixVolumeHandler;
    mS3ConnectionTester = s3ConnectionTester;
    mAddS3StoreHandler = addS3StoreHandler;
    mRemoveS3OrphanedMailboxesHandler = removeS3OrphanedMailboxesHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // The common handler set is added before any module-specific command name is put.
    papiHandlerProviderMap.populate(commonPapiHandlerPopulatorFactory.create(
        ModuleName.POWERSTORE,
        mModuleSwitches
      ));

    // Registered unwrapped: these handlers are reached even while the module switch is off.
    papiHandlerProviderMap.put("getAllVolumes", mGetAllVolumesHandler);
    papiHandlerProviderMap.put("doCreateVolume", mDoCreateVolumeHandler);
    papiHandlerProviderMap.put("doDeleteVolume", mDoDeleteVolumeHandler);

    papiHandlerProviderMap.put("setHSMPolicy", mSetHSMPolicyHandler);
    papiHandlerProviderMap.put("getHSMPolicy", mGetHSMPolicyHandler);

    papiHandlerProviderMap.put("doUpdateVolume", mDoUpdateVolumeHandler);

    papiHandlerProviderMap.put("doToggleHSMOnNE", mDoToggleHSMOnNEHandler);

    papiHandlerProviderMap.put("removeHSMPolicy", mRemoveHSMPolicyHandler);

    // The connection tester is exposed under the command name testS3Connection.
    papiHandlerProviderMap.put("testS3Connection", mS3ConnectionTester);
    papiHandlerProviderMap.put("addS3Store", mAddS3StoreHandler);
    papiHandlerProviderMap.put("removeS3OrphanedMailboxes", mRemoveS3OrphanedMailboxesHandler);

    // The wrapper checks the module switch on each request before delegating to the injected
    // handler.
    papiHandlerProviderMap.put("doMoveBlobs",new PowerstoreThreadCheck(mModuleSwitches,mDoMoveBlobsHandler));

    papiHandlerProviderMap.put("doDeduplicate",new PowerstoreThreadCheck(mModuleSwitches,mDoDeduplicateHandler));

    papiHandlerProviderMap.put("doMoveVolumeBlobs",new PowerstoreThreadCheck(mModuleSwitches,mDoMoveVolumeBlobsHandler));

    // Stats stay readable while the switch is off, because this handler is not wrapped.
    papiHandlerProviderMap.put("getVolumeStats",   mGetVolumeStatsHandler);

    // Each populate call creates new wrappers around the same injected handler instances.
    papiHandlerProviderMap.put("doCheckBlobs", new PowerstoreThreadCheck(mModuleSwitches,mDoCheckStoresBlob));
    papiHandlerProviderMap.put("doFixVolumes", new PowerstoreThreadCheck(mModuleSwitches,mDoFixVolumeHandler));
  }
}
