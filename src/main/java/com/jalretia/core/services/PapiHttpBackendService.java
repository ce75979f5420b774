/*
 * Ties the PapiHttpBackend handler to this service's lifetime. start() registers it with the HTTP
 * service manager and stop() unregisters the same instance, so the registration lasts only between
 * the two calls.
 */
package com.jalretia.core.services;

import com.google.inject.Inject;
import com.jalretia.lib.PapiHttpBackend;
import com.jalretia.lib.switches.Service;

import org.openzal.zal.http.HttpServiceManager;

public class PapiHttpBackendService implements Service
{
  private final PapiHttpBackend     mPapiHttpBackend;
  private final HttpServiceManager mHttpServiceManager;

  @Inject
  public PapiHttpBackendService(
      PapiHttpBackend papiHttpBackend,
      HttpServiceManager httpServiceManager
  )
  {
    mPapiHttpBackend = papiHttpBackend;
    mHttpServiceManager = httpServiceManager;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mHttpServiceManager.registerHandler(mPapiHttpBackend);
  }

  @Override
  public void stop()
  {
    mHttpServiceManager.unregisterHandler(mPapiHttpBackend);
  }
}
