/*
 * Gives Hazelcast its SSL context from an injected provider, asking the provider again on each
 * getSSLContext call.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.hazelcast.nio.ssl.SSLContextFactory;
import com.jalretia.lib.ZimbraSSLContextProvider;

import java.util.Properties;

import javax.net.ssl.SSLContext;

public class HazelcastSSLContextFactory implements SSLContextFactory
{

  private final ZimbraSSLContextProvider mZimbraSSLContextProvider;

  @Inject
  public HazelcastSSLContextFactory( ZimbraSSLContextProvider zimbraSSLContextProvider )
  {
    mZimbraSSLContextProvider = zimbraSSLContextProvider;
  }

  /**
   * The properties are ignored, since the context comes entirely from the provider.
   */
  @Override
  public void init( Properties properties ) throws Exception
  {
  }

  @Override
  public SSLContext getSSLContext()
  {
    return mZimbraSSLContextProvider.get();
  }
}
