package com.jalretia.core.services;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.switches.Service;

/**
 * This class erase update informations after package upgrade. Prevent from still existing notifications about old version.
 */
public class ResetUpdateInfoAfterUpgrade implements Service
{
  private final ConfigAccessor mConfigAccessor;

  @Inject
  public ResetUpdateInfoAfterUpgrade(ConfigAccessor configAccessor)
  {
    mConfigAccessor = configAccessor;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // Runs only when the stored commit differs from this literal. Storing the literal afterwards
    // keeps later starts from clearing "update" again.
    if (!"f05460b2622f19a08c3c5aef60d87e3fd37bff13".equals(mConfigAccessor.getLastJalretiaCommit())) {
      // Cleared before the commit is stored, so if clearing throws, the old commit remains and the
      // reset is retried on the next start.
      mConfigAccessor.set("update", "");
      mConfigAccessor.setLastJalretiaCommit("f05460b2622f19a08c3c5aef60d87e3fd37bff13");
    }
  }

  @Override
  public void stop()
  {

  }
}
