/*
 * Exercises ZxCreateAccount's quota checks on a delegated admin's create-account request. setUp
 * gives the default COS a 1 MB quota and builds the extension injector with populated admin
 * properties. It also swaps the host handler for a stub that only counts calls, so a refused
 * request shows as an exception in the container together with zero calls. create makes a fresh
 * delegated admin with an optional domain-admin maximum quota and sends a request for a given
 * quota. It returns whatever exception the proxy recorded, and each test pairs that outcome with
 * whether the request reached the stub.
 */
package com.jalretia.admin.proxies;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.base.JalretiaGuiceModule;
import com.jalretia.admin.properties.AdminPropertyPopulator;
import org.junit.Before;
import org.junit.Test;
import org.openzal.zal.Account;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.PermissionDeniedException;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapNode;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The quota rules a delegated admin's CreateAccountRequest passes through before the host's handler.
 */
public class ZxCreateAccountTest
{
  /**
   * Id of the COS whose quota setUp overwrites; the last assertion of the third test depends on
   * that quota being the 1048576 bytes set below.
   */
  private static final String sDefaultCosId = "e00428a1-0c00-11d9-836a-000d93afea2a";

  private ProvisioningImp mProvisioning;
  private ZxCreateAccount mCreateAccount;
  private int             mOriginalCalls;

  @Before
  public void setUp()
  {
    mProvisioning = new ProvisioningImp();
    // The domain stays in provisioning between tests and runs, so it is created only when it is
    // missing.
    if (mProvisioning.getDomainByName("example.com") == null)
    {
      mProvisioning.createDomain("example.com", new HashMap<String, Object>());
    }
    // The host's default COS, with a 1 MB quota of its own.
    Map<String, Object> cosAttrs = new HashMap<String, Object>();
    cosAttrs.put(ProvisioningImp.A_zimbraMailQuota, "1048576");
    mProvisioning.modifyAttrs(mProvisioning.getCosById(sDefaultCosId), cosAttrs);
    // The extension's own injector, as its entry builds it.
    Injector injector = Guice.createInjector(new JalretiaGuiceModule(
      new ZalExtensionController(null, false),
      new WeakReference<ClassLoader>(getClass().getClassLoader())
    ));
    // As AdminModule does before any request is logged.
    injector.getInstance(AdminProperties.class).populate(injector.getInstance(AdminPropertyPopulator.class));
    mCreateAccount = injector.getInstance(ZxCreateAccount.class);
    // Counts the requests that got past the quota checks to the stubbed host handler during the
    // current test.
    mOriginalCalls = 0;
    mCreateAccount.setOriginalHandler(new SoapHandler()
    {
      @Override
      public void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer exceptionContainer)
      {
        mOriginalCalls++;
      }

      @Override
      public boolean needsAuthentication(ZimbraContext context)
      {
        return true;
      }

      @Override
      public boolean needsAdminAuthentication(ZimbraContext context)
      {
        return true;
      }
    });
  }

  private Throwable create(String adminQuota, String requestedQuota)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, "TRUE");
    // With a null adminQuota the delegated admin has no maximum quota attribute. The proxy refuses
    // that case with "Cannot set custom account quota." unless the requested quota equals the COS
    // quota.
    if (adminQuota != null)
    {
      attrs.put(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, adminQuota);
    }
    // A fresh delegated admin each call, so the limit set for one case never carries over to the
    // next.
    Account delegated = mProvisioning.createAccount("deleg-" + UUID.randomUUID() + "@example.com", "password", attrs);

    SoapNode request = new SoapNode("CreateAccountRequest");
    request.getParameterMap().put("name", "new-" + UUID.randomUUID() + "@example.com");
    request.getParameterMap().put("zimbraMailQuota", requestedQuota);
    // Both account ids in the context are the delegated admin's, so the request is judged against
    // that admin's own limit.
    ZimbraContext context = new ZimbraContext(request, "urn:zimbraAdmin", delegated.getId(), delegated.getId(), "127.0.0.1");
    ZimbraExceptionContainer container = new ZimbraExceptionContainer();
    mCreateAccount.handleRequest(context, new SoapResponse(), container);
    // Null when the proxy let the request through; otherwise it is the exception it put in the
    // container instead of calling the host.
    return container.getException();
  }

  @Test
  public void overTheLimitIsRefusedAndNotCreated()
  {
    // 10485760 bytes is 10 MB, which is where "10MB" in the message comes from; the request asks
    // for 52428800 bytes, 50 MB, which is over it.
    Throwable refused = create("10485760", "52428800");
    assertTrue(refused instanceof PermissionDeniedException);
    assertEquals("Quota overlimit, your current limit is 10MB.", refused.getMessage());
    assertEquals(0, mOriginalCalls);
  }

  @Test
  public void underTheLimitReachesTheHost()
  {
    // 5242880 bytes, 5 MB, is under the 10 MB limit, so the host handler runs exactly once and no
    // exception is recorded.
    assertNull(create("10485760", "5242880"));
    assertEquals(1, mOriginalCalls);
  }

  @Test
  public void noLimitSetOrUnlimitedRequestIsRefused()
  {
    assertEquals("Cannot set custom account quota.", create(null, "5242880").getMessage());
    // A requested quota of 0 means unlimited, and it is refused even though the admin has a limit.
    assertEquals("Cannot set an unlimited quota.", create("10485760", "0").getMessage());
    // An admin limit of 0 lets any requested size through, here 999999999999 bytes.
    assertNull(create("0", "999999999999"));
    // Asking for exactly the COS quota needs no admin limit.
    assertNull(create(null, "1048576"));
  }
}
