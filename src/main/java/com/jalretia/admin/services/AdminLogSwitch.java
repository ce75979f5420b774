/*
 * Wraps the injected admin handler service in a simple service switch named "logging".
 */
package com.jalretia.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.SimpleServiceSwitch;

@Singleton
public class AdminLogSwitch extends SimpleServiceSwitch
{
  @Inject
  public AdminLogSwitch(final AdminLogService service)
  {
    super("logging", service);
  }
}
