/*
 * Routes Zimbra admin SOAP requests through handlers chosen here, keyed by request name in the
 * zimbraAdmin namespace. The constructor fills the handler map once. Five requests go to dedicated
 * injected handlers. The rest get proxies built by the factory from a request name plus an initial
 * and an additional information extractor, with the empty extractor filling any slot not given.
 * start asks the SOAP service manager to override Zimbra's handlers with this map, and stop asks
 * it to restore them; the map is complete before start can run because construction builds it.
 */
package com.jalretia.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.proxies.AdditionalInformationExtractor;
import com.jalretia.admin.proxies.AdminProxyFactory;
import com.jalretia.admin.proxies.EmptyAdditionalInformationExtractor;
import com.jalretia.admin.proxies.ZxAddAccountAlias;
import com.jalretia.admin.proxies.ZxAddDistributionListAlias;
import com.jalretia.admin.proxies.ZxAddDistributionListMember;
import com.jalretia.admin.proxies.ZxAuthRequest;
import com.jalretia.admin.proxies.ZxCreateAccount;
import com.jalretia.admin.proxies.ZxCreateCos;
import com.jalretia.admin.proxies.ZxCreateDomain;
import com.jalretia.admin.proxies.ZxCreateVolume;
import com.jalretia.admin.proxies.ZxCreateZimlet;
import com.jalretia.admin.proxies.ZxDelegateAuth;
import com.jalretia.admin.proxies.ZxDeleteAccount;
import com.jalretia.admin.proxies.ZxDeleteCalendarResource;
import com.jalretia.admin.proxies.ZxDeleteCos;
import com.jalretia.admin.proxies.ZxDeleteDistributionList;
import com.jalretia.admin.proxies.ZxDeleteDomain;
import com.jalretia.admin.proxies.ZxDeleteVolume;
import com.jalretia.admin.proxies.ZxDeployZimlet;
import com.jalretia.admin.proxies.ZxGrantRight;
import com.jalretia.admin.proxies.ZxModifyAccount;
import com.jalretia.admin.proxies.ZxModifyCalendarResource;
import com.jalretia.admin.proxies.ZxModifyConfig;
import com.jalretia.admin.proxies.ZxModifyCos;
import com.jalretia.admin.proxies.ZxModifyDistributionList;
import com.jalretia.admin.proxies.ZxModifyDomain;
import com.jalretia.admin.proxies.ZxModifyVolume;
import com.jalretia.admin.proxies.ZxRemoveAccountAlias;
import com.jalretia.admin.proxies.ZxRemoveDistributionListAlias;
import com.jalretia.admin.proxies.ZxRemoveDistributionListMember;
import com.jalretia.admin.proxies.ZxRenameAccount;
import com.jalretia.admin.proxies.ZxRenameCalendarResource;
import com.jalretia.admin.proxies.ZxRenameCos;
import com.jalretia.admin.proxies.ZxRenameDistributionList;
import com.jalretia.admin.proxies.ZxRevokeRight;
import com.jalretia.admin.proxies.ZxSetCurrentVolume;
import com.jalretia.admin.proxies.ZxSetPassword;
import com.jalretia.admin.proxies.ZxUndeployZimlet;
import com.jalretia.lib.switches.Service;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.soap.OverridenSoapHandler;
import org.openzal.zal.soap.OverridenSoapService;
import org.openzal.zal.soap.QName;
import org.openzal.zal.soap.SoapServiceManager;

/**
 * Guice creates one instance, so the same handler map is handed over in start and taken back in
 * stop.
 */
@Singleton
public class AdminLogService implements OverridenSoapService, Service
{

  private final Provisioning            mProvisioning;
  private final AdminProperties         mAdminProperties;
  private final ZxAdminActivityLogger   mAdminActivityLogger;
  private final SoapServiceManager      mSoapServiceManager;
  private final AdminProxyFactory       mAdminProxyFactory;
  private final ZxCreateAccount         mZxCreateAccount;
  private final ZxDeleteCos             mZxDeleteCos;
  private final ZxDelegateAuth          mZxDelegateAuth;
  private final ZxAuthRequest           mZxAuthRequest;
  private final ZxDeployZimlet          mZxDeployZimlet;
  /**
   * Fills whichever extractor slot a request does not specify, so the factory is always given an
   * extractor rather than null.
   */
  private final EmptyAdditionalInformationExtractor mStubInformationExtractor;
  /**
   * Built once in the constructor and returned as is by getServices, so the service manager works
   * with this same instance.
   */
  private final HashMap<QName, OverridenSoapHandler> mHandlers;
  static public final String NAMESPACE_STR = "urn:zimbraAdmin";

  /**
   * Guice supplies every dependency here; the per-request extractors are not injected but created
   * in createHandlers.
   */
  @Inject
  public AdminLogService(
    Provisioning                       zimbraProvisioning,
    AdminProperties                    adminProperties,
    ZxAdminActivityLogger              adminActivityLogger,
    SoapServiceManager                 soapServiceManager,
    AdminProxyFactory                  adminProxyFactory,
    ZxCreateAccount                    zxCreateAccount,
    ZxDeleteCos                        zxDeleteCos,
    ZxDelegateAuth                     zxDelegateAuth,
    ZxAuthRequest                      zxAuthRequest,
    ZxDeployZimlet                     zxDeployZimlet,
    EmptyAdditionalInformationExtractor stubInformationExtractor
  )
  {
    mProvisioning = zimbraProvisioning;
    mAdminProperties = adminProperties;
    mAdminActivityLogger = adminActivityLogger;
    mSoapServiceManager = soapServiceManager;
    mAdminProxyFactory = adminProxyFactory;
    mZxCreateAccount = zxCreateAccount;
    mZxDeleteCos = zxDeleteCos;
    mZxDelegateAuth = zxDelegateAuth;
    mZxAuthRequest = zxAuthRequest;
    mZxDeployZimlet = zxDeployZimlet;
    mStubInformationExtractor = stubInformationExtractor;
    // createHandlers must run after every field it reads is assigned, since it uses the factory,
    // the injected handlers and the empty extractor.
    mHandlers = new HashMap<QName, OverridenSoapHandler>(64);
    createHandlers();
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // Hands this service, with its map, service name and admin flag, to the manager so its
    // handlers take the place of Zimbra's.
    mSoapServiceManager.overrideZimbraHandler(this);
  }

  @Override
  public void stop()
  {
    // Undoes start for this service; the map itself is left intact, so start can hand it over
    // again.
    mSoapServiceManager.restoreZimbraHandlers(this);
  }

  private QName qname(String name)
  {
    // Every key uses the same admin namespace, so any lookup must build its names the same way.
    return new QName(name, NAMESPACE_STR);
  }

  /**
   * The four overloads differ only in argument order and count. A bare name gets the empty
   * extractor in both slots, a name followed by an extractor sets the additional slot, and an
   * extractor followed by a name sets the initial slot.
   */
  private void addHandler(
    Map<QName, OverridenSoapHandler> handlers,
    String name
  )
  {
    addHandler(handlers, name, mStubInformationExtractor, mStubInformationExtractor);
  }

  private void addHandler(
      Map<QName, OverridenSoapHandler> handlers,
      String name,
      AdditionalInformationExtractor additionalInformationExtractor
  )
  {
    addHandler(handlers, name, mStubInformationExtractor, additionalInformationExtractor);
  }

  private void addHandler(
    Map<QName, OverridenSoapHandler> handlers,
    AdditionalInformationExtractor initialInformationExtractor,
    String name
  )
  {
    addHandler(handlers, name, initialInformationExtractor, mStubInformationExtractor);
  }

  private void addHandler(
    Map<QName, OverridenSoapHandler> handlers,
    String name,
    AdditionalInformationExtractor initialInformationExtractor,
    AdditionalInformationExtractor additionalInformationExtractor
  )
  {
    // All overloads end here: the factory builds the proxy from the request name and both
    // extractors.
    handlers.put(qname(name), mAdminProxyFactory.create(name, initialInformationExtractor, additionalInformationExtractor));
  }


  private void createHandlers()
  {
    // This request and the four put directly after it map to injected handler instances instead of
    // factory proxies.
    mHandlers.put(qname("AuthRequest"), mZxAuthRequest);
    mHandlers.put(qname("CreateAccountRequest"), mZxCreateAccount);
    mHandlers.put(qname("DelegateAuthRequest"), mZxDelegateAuth);

    mHandlers.put(qname("DeployZimletRequest"), mZxDeployZimlet);

    mHandlers.put(qname("DeleteCosRequest"), mZxDeleteCos);
    // From here on each entry is a factory proxy, and each gets its own newly created extractor.
    addHandler(mHandlers, "ModifyAccountRequest", new ZxModifyAccount());
    // The delete requests here and for domains, distribution lists, volumes and calendar resources
    // are the only ones with an extractor in the initial slot.
    addHandler(mHandlers, new ZxDeleteAccount(), "DeleteAccountRequest");
    addHandler(mHandlers, "SetPasswordRequest", new ZxSetPassword());
    addHandler(mHandlers, "AddAccountAliasRequest", new ZxAddAccountAlias());
    addHandler(mHandlers, "RemoveAccountAliasRequest", new ZxRemoveAccountAlias());
    addHandler(mHandlers, "RenameAccountRequest", new ZxRenameAccount());
    addHandler(mHandlers, "CreateDomainRequest", new ZxCreateDomain());
    addHandler(mHandlers, "ModifyDomainRequest", new ZxModifyDomain());
    addHandler(mHandlers, new ZxDeleteDomain(), "DeleteDomainRequest");
    addHandler(mHandlers, "CreateCosRequest", new ZxCreateCos());

    // Requests registered by name alone get the empty extractor for both slots.
    addHandler(mHandlers, "CopyCosRequest");
    addHandler(mHandlers, "ModifyCosRequest", new ZxModifyCos());
    addHandler(mHandlers, "RenameCosRequest", new ZxRenameCos());
    addHandler(mHandlers, "CreateDistributionListRequest");
    addHandler(mHandlers, "AddDistributionListMemberRequest", new ZxAddDistributionListMember());
    addHandler(mHandlers, "RemoveDistributionListMemberRequest", new ZxRemoveDistributionListMember());
    addHandler(mHandlers, "ModifyDistributionListRequest", new ZxModifyDistributionList());
    addHandler(mHandlers, new ZxDeleteDistributionList(), "DeleteDistributionListRequest");
    addHandler(mHandlers, "AddDistributionListAliasRequest", new ZxAddDistributionListAlias());
    addHandler(mHandlers, "RemoveDistributionListAliasRequest", new ZxRemoveDistributionListAlias());
    addHandler(mHandlers, "RenameDistributionListRequest", new ZxRenameDistributionList());
    addHandler(mHandlers, "ModifyConfigRequest", new ZxModifyConfig());
    addHandler(mHandlers, "CreateVolumeRequest", new ZxCreateVolume());
    addHandler(mHandlers, "ModifyVolumeRequest", new ZxModifyVolume());
    addHandler(mHandlers, new ZxDeleteVolume(), "DeleteVolumeRequest");
    addHandler(mHandlers, "SetCurrentVolumeRequest", new ZxSetCurrentVolume());
    addHandler(mHandlers, "CreateZimletRequest", new ZxCreateZimlet());
    addHandler(mHandlers, "DeleteZimletRequest");
    addHandler(mHandlers, "UndeployZimletRequest", new ZxUndeployZimlet());
    addHandler(mHandlers, "ConfigureZimletRequest");
    addHandler(mHandlers, "ModifyZimletRequest");
    addHandler(mHandlers, "CreateCalendarResourceRequest");
    addHandler(mHandlers, new ZxDeleteCalendarResource(), "DeleteCalendarResourceRequest");
    addHandler(mHandlers, "ModifyCalendarResourceRequest", new ZxModifyCalendarResource());
    addHandler(mHandlers, "RenameCalendarResourceRequest", new ZxRenameCalendarResource());
    addHandler(mHandlers, "AddAccountLoggerRequest");
    addHandler(mHandlers, "RemoveAccountLoggerRequest");
    addHandler(mHandlers, "GrantRightRequest", new ZxGrantRight());
    addHandler(mHandlers, "ModifyDelegatedAdminConstraintsRequest");
    addHandler(mHandlers, "RevokeRightRequest", new ZxRevokeRight());

    addHandler(mHandlers, "ModifyAccountRequest", new ZxModifyAccount());

    // These four are registered only when the running Zimbra is 8.0.0 or later, each with empty
    // extractors.
    if (ZimbraVersion.current.isAtLeast(8, 0, 0))
    {
      addHandler(mHandlers, "ResetAllLoggersRequest"           );
      addHandler(mHandlers, "CreateSystemRetentionPolicyRequest");
      addHandler(mHandlers, "ModifySystemRetentionPolicyRequest");
      addHandler(mHandlers, "DeleteSystemRetentionPolicyRequest");
    }
  }

  @Override
  public Map<QName, OverridenSoapHandler> getServices()
  {
    // Returns the map filled at construction itself, not a copy.
    return mHandlers;
  }

  @Override
  public String getServiceName()
  {
    // The service name and the admin flag below go with the map when this service is handed to the
    // service manager.
    return "AdminServlet";
  }

  @Override
  public boolean isAdminService()
  {
    return true;
  }
}
