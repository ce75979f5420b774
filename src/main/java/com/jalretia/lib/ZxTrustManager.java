/*
 * Trust manager whose check methods return without throwing for any chain or auth type, so no peer
 * certificate is ever rejected.
 */
package com.jalretia.lib;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the ZxLink client: the servers of the installation talk to each other with
 * their own (usually self-signed) certificates, so every certificate chain is accepted.
 */
public class ZxTrustManager implements X509TrustManager
{
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
  {
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
  {
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    // Names no issuers: an empty array, never null.
    return new X509Certificate[0];
  }
}
