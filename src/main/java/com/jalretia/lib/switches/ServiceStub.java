/*
 * Service that does nothing: start never throws and stop has no effect.
 */
package com.jalretia.lib.switches;

public class ServiceStub implements Service
{
  @Override
  public void start() throws ServiceStartException
  {

  }

  @Override
  public void stop()
  {

  }
}
