/*
 * Service that attaches the AutodiscoverExtension HTTP handler to HttpServiceManager on start and
 * detaches it on stop, so the handler is only served while the autodiscover switch in
 * MobileModuleSwitchesImpl keeps this service running.
 */
package com.jalretia.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backport.AutodiscoverExtension;
import com.jalretia.lib.switches.Service;

import org.openzal.zal.http.HttpServiceManager;

@Singleton
public class AutodiscoverService implements Service
{
  private final AutodiscoverExtension mAutodiscoverExtension;
  private final HttpServiceManager    mHttpServiceManager;

  @Inject
  public AutodiscoverService(HttpServiceManager httpServiceManager, AutodiscoverExtension autodiscoverExtension)
  {
    mHttpServiceManager = httpServiceManager;
    mAutodiscoverExtension = autodiscoverExtension;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mHttpServiceManager.registerHandler(mAutodiscoverExtension);
  }

  @Override
  public void stop()
  {
    mHttpServiceManager.unregisterHandler(mAutodiscoverExtension);
  }
}
