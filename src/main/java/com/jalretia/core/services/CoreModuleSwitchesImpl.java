/*
 * Wraps each core service in a named switch and marks it mandatory or not. The constructor builds
 * one aggregate "module" switch over all of them, in start order. getSwitches exposes the
 * aggregate followed by every single switch, so callers can control the whole module or one
 * service. The client zimlet auto-deploy service is created once here, from its name and a
 * downloader for the download address.
 */
package com.jalretia.core.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.ZimletNormalizerActivity;
import com.jalretia.core.services.report.WebFeedbackProxy;
import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.core.zimlet.ZimletDownloaderFactory;
import com.jalretia.lib.JalretiaSoapBackend;
import com.jalretia.lib.LicenseSynchronizer;
import com.jalretia.lib.ZxErrorReportService;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;

import java.util.Arrays;
import java.util.List;

/**
 * The core module's services: the admin SOAP request and the HTTP backend of the public API are
 * mandatory; error reports, the feedback proxy, the ZxLink stream pool, the licence synchronizer
 * and the zimlet upkeep are not.
 */
@Singleton
public class CoreModuleSwitchesImpl implements CoreModuleSwitches
{
  /**
   * Where the client zimlet is downloaded from, for its automatic upgrade and for
   * doDeployClientZimlet.
   */
  public static final String CLIENT_ZIMLET_URL    = "https://update.vendor.example/zimlets/com_jalretia_client.zip";
  /**
   * The name of the client zimlet given to the auto-deploy service together with the download
   * address.
   */
  public static final String CLIENT_ZIMLET_NAME   = "com_jalretia_client";

  /**
   * The aggregate switch getModuleSwitch returns; it controls every service below in the order
   * they are passed to it.
   */
  private final ServiceSwitchAggregator mModuleSwitch;
  /**
   * The aggregate first, then each service switch, each appearing only once.
   */
  private final List<ServiceSwitch>     mSwitches;

  @Inject
  public CoreModuleSwitchesImpl(
    JalretiaSoapBackend jalretiaSoapBackend,
    PapiHttpBackendService papiHttpBackendService,
    ZxErrorReportService zxErrorReportService,
    WebFeedbackProxy webFeedbackProxy,
    ZxLinkStreamProvider zxLinkStreamProvider,
    LicenseSynchronizer licenseSynchronizer,
    ResetUpdateInfoAfterUpgrade resetUpdateInfoAfterUpgrade,
    ZimletNormalizerActivity zimletNormalizerActivity,
    ZimletAutoDeployServiceFactory zimletAutoDeployServiceFactory,
    ZimletDownloaderFactory zimletDownloaderFactory
  )
  {
    // Each service is first named by a SimpleServiceSwitch, then wrapped to mark whether the
    // module needs it.
    final ServiceSwitch soapBackend = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("soap-backend", jalretiaSoapBackend)
    );
    final ServiceSwitch httpBackend = new MandatoryServiceSwitch(
      new SimpleServiceSwitch("http-backend", papiHttpBackendService)
    );
    final ServiceSwitch errorReport = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("error-report", zxErrorReportService)
    );
    final ServiceSwitch webFeedback = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("web-feedback-proxy", webFeedbackProxy)
    );
    final ServiceSwitch zxLinkStreams = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("zxlink-stream-pool", zxLinkStreamProvider)
    );
    final ServiceSwitch licenseSync = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("license-synchronizer", licenseSynchronizer)
    );
    final ServiceSwitch resetUpdateInfo = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("reset-update-info", resetUpdateInfoAfterUpgrade)
    );
    final ServiceSwitch zimletNormalizer = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch("zimlet-normalizer", zimletNormalizerActivity)
    );
    // The auto-deploy service is created here from the factory, so this switch controls that one
    // instance.
    final ServiceSwitch clientZimletDeploy = new UnnecessaryServiceSwitch(
      new SimpleServiceSwitch(
        "client-zimlet-autodeploy",
        zimletAutoDeployServiceFactory.create(CLIENT_ZIMLET_NAME, zimletDownloaderFactory.create(CLIENT_ZIMLET_URL))
      )
    );

    // Start order: the update info is reset before anything reads it, the request entry points
    // come next, then the background services.
    mModuleSwitch = new ServiceSwitchAggregator(
      "module",
      resetUpdateInfo,
      soapBackend,
      httpBackend,
      errorReport,
      webFeedback,
      zxLinkStreams,
      licenseSync,
      zimletNormalizer,
      clientZimletDeploy
    );

    // Arrays.asList returns a fixed-size list, so callers of getSwitches cannot add or remove
    // entries.
    mSwitches = Arrays.asList(
      mModuleSwitch,
      soapBackend,
      httpBackend,
      errorReport,
      webFeedback,
      zxLinkStreams,
      licenseSync,
      zimletNormalizer,
      clientZimletDeploy
    );
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    return mSwitches;
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public String getModuleName()
  {
    // Differs from ChatModule's "ZxChat" and names the core module's switches.
    return "ZxCore";
  }
}
