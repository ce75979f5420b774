/*
 * Listens on TCP port 8735 and hands each accepted socket to a new ZELinkHandler, which starts
 * itself. run binds once and returns if binding fails, then loops on accept until shutdown sets
 * the stop flag. shutdown sets the flag before closing the server socket, so the accept that the
 * close interrupts is treated as a stop instead of being logged.
 */
package com.jalretia.lib;

import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openzal.zal.LocalConfig;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ZELinkServer extends Thread
  implements ZELogger
{
	public static final int ZX_PORT = 8735;
	public static final boolean USE_SSL = false;
	private final PublicAPIManager mPAPIManager;
	private ServerSocket mServerSocket;
	private AtomicBoolean mStopped = new AtomicBoolean(false);
	/**
	 * Passed by reference to every handler, so an API added with addZxLinkAPI also reaches
	 * connections that are already open.
	 */
	private List<ZELinkAPI> mZELinkAPIList;
	private final Provisioning mProvisioning;

	public ZELinkServer(PublicAPIManager papiManager, Provisioning provisioning)
	{
		mPAPIManager = papiManager;
		mProvisioning = provisioning;
		mZELinkAPIList = new LinkedList();
	}

	public String getLoggerName()
	{
		return "ZxLink Server";
	}

	public void addZxLinkAPI(ZELinkAPI api)
	{
		mZELinkAPIList.add(api);
	}

	public void run()
	{
		setName(getLoggerName() + " Thread");
		LocalConfig.get("mailboxd_keystore");
		LocalConfig.get("mailboxd_keystore_password");

		try
		{
			mServerSocket = new ServerSocket(8735);
		}
		catch (IOException e) {
			ZELog.core.crit("Unable to bind port 8735");
			ZELog.core.info(this, "Exception: " + Utils.exceptionToString(e));
		} catch (Exception e) {
			ZELog.core.info(this, "Exception: " + Utils.exceptionToString(e));
		}

		// nothing to serve without a bound socket
		if (mServerSocket == null) {
			return;
		}

		while (!mStopped.get()) {
			try
			{
				Socket socket = mServerSocket.accept();

				// Each connection gets a read timeout of 10000 ms.
				socket.setSoTimeout(10000);

				new ZELinkHandler(mPAPIManager, socket, mZELinkAPIList, mProvisioning);
			}
			catch (SocketTimeoutException e) {
				continue;
			}
			catch (SocketException e)
			{
				// A server socket closed by shutdown lands here; the stop flag decides between
				// returning and logging, then accepting again.
				if (mStopped.get())
					return;
				ZELog.core.info(this, "Exception: " + Utils.exceptionToString(e));
			}
			catch (Exception e)
			{
				if (mStopped.get())
					return;
				ZELog.core.info(this, "Exception: " + Utils.exceptionToString(e));
			}
		}
	}

	public void shutdown() {
		// Set first so that the SocketException caused by the close below ends run without
		// logging.
		mStopped.set(true);
		try {
			mServerSocket.close();
		}
		catch (IOException e) {
		}
	}
}
