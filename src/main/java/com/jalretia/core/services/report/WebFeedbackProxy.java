/*
 * Ties the feedback proxy handler to the service lifecycle: start registers it with the HTTP
 * service manager and stop unregisters it.
 */
package com.jalretia.core.services.report;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;

import org.openzal.zal.http.HttpServiceManager;

/**
 * One instance, so stop unregisters the handler that start registered.
 */
@Singleton
public class WebFeedbackProxy implements Service
{
  private final HttpServiceManager mHttpServiceManager;
  private final ProxyHandler       mProxyHandler;

  @Inject
  public WebFeedbackProxy(
    HttpServiceManager httpServiceManager,
    ProxyHandler proxyHandler
  )
  {
    mHttpServiceManager = httpServiceManager;
    mProxyHandler = proxyHandler;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mHttpServiceManager.registerHandler(mProxyHandler);
  }

  @Override
  public void stop()
  {
    mHttpServiceManager.unregisterHandler(mProxyHandler);
  }
}
