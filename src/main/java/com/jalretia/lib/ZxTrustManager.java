package com.jalretia.lib;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the ZxLink client: certificate chains are checked against the JVM's trust store
 * (javax.net.ssl.trustStore, else the JRE's cacerts), so a server with a self-signed certificate
 * needs it imported there.
 */
public class ZxTrustManager implements X509TrustManager
{
  private final X509TrustManager mTrustManager;

  public ZxTrustManager() throws NoSuchAlgorithmException, KeyManagementException
  {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    try
    {
      factory.init((KeyStore) null);
    }
    catch (KeyStoreException e)
    {
      throw new KeyManagementException(e);
    }
    mTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    mTrustManager.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    mTrustManager.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    return mTrustManager.getAcceptedIssuers();
  }
}
