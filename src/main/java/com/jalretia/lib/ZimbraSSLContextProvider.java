/*
 * Builds one TLS context the first time get is called, and every later call returns that same
 * context. Its key managers present the key pair loaded from the configured key store, and its
 * trust managers come from the JVM's default trust store. get is the only entry point and builds
 * the context under the object's lock, so concurrent first callers build it only once.
 */
package com.jalretia.lib;

import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.openzal.zal.LocalConfig;
import org.openzal.zal.Utils;

/**
 * SSL context that presents this server's own certificate: the key store named by the local
 * configuration ("mailboxd_keystore", password "mailboxd_keystore_password"). Peers are checked
 * against the JVM's default trust store. Built once, on first use.
 */
@Singleton
public class ZimbraSSLContextProvider
{
  /**
   * Stays null until a build succeeds. A failed build leaves it null, so the next get tries again.
   */
  private SSLContext mSSLContext = null;

  public synchronized SSLContext get()
  {
    if (mSSLContext == null)
    {
      try
      {
        mSSLContext = create();
      }
      catch (Exception ex)
      {
        ZELog.core.err("Unable to build the SSL context: " + Utils.exceptionToString(ex));
        // The error is logged and rethrown unchecked, so every caller of get sees the failure at
        // once instead of receiving null.
        throw new IllegalStateException("Unable to build the SSL context", ex);
      }
    }
    return mSSLContext;
  }

  private static SSLContext create() throws Exception
  {
    String keyStorePath = LocalConfig.get("mailboxd_keystore");
    String keyStorePassword = LocalConfig.get("mailboxd_keystore_password");
    // A missing password setting becomes an empty char array. The same array opens the store and
    // unlocks its keys.
    char[] password = keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray();

    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // The stream is closed in finally, so the file handle is released even when load fails, for
    // example on a wrong password or an unknown store format.
    InputStream inputStream = new FileInputStream(keyStorePath);
    try
    {
      keyStore.load(inputStream, password);
    }
    finally
    {
      inputStream.close();
    }

    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // Only one password is passed, so the private keys must be protected by the store's own
    // password.
    keyManagerFactory.init(keyStore, password);
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null key store makes the factory use the JVM's default trust material.
    trustManagerFactory.init((KeyStore) null);

    SSLContext context = SSLContext.getInstance("TLS");
    // A null SecureRandom selects the default source of randomness.
    context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
    return context;
  }
}
