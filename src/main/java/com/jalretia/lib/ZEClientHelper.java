/*
 * Opens plain TCP connections to a fixed port on another node and wraps them in ZELinkStream
 * objects. sendRequestTo builds on openStreamTo: it writes a request header, then waits for the
 * reply packet. Every path defaults to a 35000 ms timeout. A separate SSLSocketFactory is created
 * on first use and shared by all instances through a static field under a static lock.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.NoSuchAlgorithmError;
import com.jalretia.lib.Error.UnableToCommunicateWithServerError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.UnableToReturnSocketFactoryError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Provides a facility for communicating with remote extension agents
 * running in other nodes.
 */
@Singleton
public class ZEClientHelper
{
  //Lock used to guard access to the singleton objects initialization
  static private final ReentrantLock sLock = new ReentrantLock();
  //The factory lazily initialized and returned by getSocketFactory()
  private static SSLSocketFactory sSslSocketFactory = null;

  @Inject
  public ZEClientHelper()
  {

  }

  /////////////////////////////////////////////////////////////////////////
  ////////////////////////////// Public Methods ///////////////////////////
  /////////////////////////////////////////////////////////////////////////
  public ZELinkStream sendRequestTo(JSONObject request, String destination) throws ZxError
  {
    // 35000 ms bounds both the connection attempt and each later socket read.
    return sendRequestTo(request, destination, 35000);
  }

  public ZELinkStream sendRequestTo(JSONObject request, String destination, int timeout) throws ZxError
  {
    //This is set in case of errors
    ZELinkStream stream = null;
    try
    {
      //open the stream with the given timeout
      stream = openStreamTo(destination, false, timeout);

      // The header and end-of-packet marker must be written before readPacket, which blocks until
      // a reply arrives or the read timeout expires.
      stream.writeHeader(request);
      stream.writeEndOfPacket();

      //Blocks until the response packet is read
      stream.readPacket();

      //Return back the associated link stream with this request so that it
      //can be further operated on if needed. Either way the datastream must be
      //closed when it's not used anymore.
      return stream;
    }
    catch(Exception ex)
    {
      // The stream is closed only on failure; on success the caller owns the returned stream and
      // must close it.
      if(stream != null)
      {
        stream.close();
      }
      // Every failure is rewrapped as a communication error with the original as its cause,
      // including a connect failure already raised as ZxError.
      ZxError newEx = new UnableToCommunicateWithServerError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public ZELinkStream openStreamTo(String destination) throws ZxError
  {
    return openStreamTo(destination, false);
  }

  public ZELinkStream openStreamTo(String destination, boolean skipcheckVers)
      throws ZxError
  {
    //Defaults on a 35sec wait
    return openStreamTo(destination, skipcheckVers, 35000);
  }

  public ZELinkStream openStreamTo(String destinationAddress, boolean skipCheckVersion, int timeoutMs)
      throws ZxError
  {
    Socket socket;
    //Open a plain socket connecting to the server
    try
    {
      socket = new Socket();
      // setSoTimeout limits every later read, while the connect argument limits only the
      // connection attempt.
      socket.setSoTimeout(timeoutMs);
      socket.connect(new InetSocketAddress(destinationAddress, 8735), timeoutMs);
    }
    catch(Exception ex)
    {
      ZxError newEx = new UnableToConnectToServerError(destinationAddress);
      newEx.initCause(ex);
      throw newEx;
    }

    //Returns a new link stream to communicate with the listener
    return new ZELinkStream(false, socket, skipCheckVersion);
  }

  /**
   * Return the SSL socket factory, creating it on first use.
   */
  public final SSLSocketFactory getSocketFactory() throws ZxError
  {
    // The whole check-and-create runs under the lock, so concurrent first callers build one
    // factory. Later calls still take the lock briefly.
    sLock.lock();
    SSLContext ctx;
    try
    {
      //If not yet initialized...
      if(sSslSocketFactory == null)
      {
        try
        {
          TrustManager[] tm = new TrustManager[] { new ZxTrustManager() };

          ctx = SSLContext.getInstance("SSL");
          // An empty KeyManager array means no client key material is offered; trust checks go to
          // ZxTrustManager.
          ctx.init(new KeyManager[0], tm, new SecureRandom());

          sSslSocketFactory = ctx.getSocketFactory();
        }
        catch(KeyManagementException e)
        {
          // A failed init leaves the static field null, so the next call tries again.
          ZxError newEx = new UnableToReturnSocketFactoryError();
          newEx.initCause(e);
          throw newEx;
        }
        catch(NoSuchAlgorithmException e)
        {
          ZxError newEx = new NoSuchAlgorithmError();
          newEx.initCause(e);
          throw newEx;
        }
      }
    }
    finally
    {
      sLock.unlock();
    }

    // Read after unlocking. The field is only ever changed from null to a factory, so this is the
    // factory created under the lock.
    return sSslSocketFactory;
  }
}
