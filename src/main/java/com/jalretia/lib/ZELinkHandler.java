/*
 * Serves one accepted connection on its own thread, which the constructor starts. run reads
 * packets in a loop. Keep-alive packets are echoed back, and zxlink packets go to the first
 * registered module API whose name matches. All other packets become a public API call whose JSON
 * response is written back. Each non-keep-alive packet ends with an end-of-packet marker and a
 * flush, and any uncaught failure ends the loop and closes the stream.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ZELinkHandler extends Thread
  implements ZELogger
{
	private final Socket mSocket;
	private ZELinkStream mZEStream = null;
	private final PublicAPIManager mPAPIManager;
	/**
	 * This is the server's own list instance, not a copy, so APIs the server registers later are
	 * also seen here.
	 */
	private final List<ZELinkAPI> mZELinkAPIList;
	private final Provisioning mProvisioning;

	public ZELinkHandler(PublicAPIManager papiManager, Socket socket, List<ZELinkAPI> apiList, Provisioning provisioning)
	{
		mPAPIManager = papiManager;
		mSocket = socket;
		mZELinkAPIList = apiList;
		mProvisioning = provisioning;

		setName(getLoggerName() + " Thread");
		// Because the thread starts inside the constructor, run may begin before the caller's next
		// statement.
		start();
	}

	public String getLoggerName()
	{
		return "ZxLink Handler";
	}

	/**
	 * Only the first matching API handles the request and writes its own reply to the shared
	 * stream; an unknown module is only logged, and no reply header is written.
	 */
	public void execZxLink(JSONObject req) throws ZxError
	{
		try {
			String module = req.getString("module");
			boolean found = false;

			for(ZELinkAPI api : mZELinkAPIList)
			{
				if (api.getModuleName().equals(module)) {
					found = true;
					api.execZxLink(mZEStream, req);
					break;
				}
			}

			if (!found) {
				ZELog.core.warn(this, "No handler found for ZxLink raw request: " + req.toString());
				ZELog.core.debug(this, "ZxLink modules available: " + mZELinkAPIList.toString());
			}
		} catch (Throwable e) {
			ZELog.core.warn(this, "Exception ZxLink: " + Utils.exceptionToString(e));
			// On failure the stream is closed, and run still goes on to its end-of-packet write
			// afterwards.
			mZEStream.close();
		}
	}

	public void run()
	{
		try
		{
			mZEStream = new ZELinkStream(true, mSocket);

			while (mZEStream.readPacket()) {
				JSONObject req = mZEStream.getJSON();

				if (req.optBoolean("keep-alive", false)) {
					// keep-alive packets are echoed back without flushing
					mZEStream.clearTimeout();
					mZEStream.writeHeader(req);
					mZEStream.writeEndOfPacket();
					// continue skips the end-of-packet and flush calls that follow this branch.
					continue;
				} else {
					String module = req.getString("module");
					String action = req.getString("action");

					// Requests without authAccountId run with a null account.
					String authAccountId = req.optString("authAccountId", null);
					Account account;
					if (authAccountId == null)
						account = null;
					else {
						account = mProvisioning.getAccountById(authAccountId);
					}
					boolean zxlink = req.optBoolean("zxlink", false);
					byte[] content = null;

					if (zxlink) {
						execZxLink(req);
					} else {
						Map parameters = new HashMap();

						// Every header key, including module and action, is copied into the
						// parameter map as a string.
						Iterator it = req.keys();

						while (it.hasNext()) {
							String key = (String)it.next();
							String value = req.getString(key);

							parameters.put(key, value);
						}

						// An optional data stream following the header supplies the binary
						// content; without one, content stays null.
						ZELinkStream.ZEProtocolDataStream dataStream = mZEStream.nextDataStream();

						if (dataStream != null) {
							content = dataStream.getContent();
						}

						String origin = req.optString("origin", null);

						// For example, origin "web" becomes "web => ZxLink".
						if (origin != null)
							origin = origin + " => ZxLink";
						else {
							origin = "ZxLink";
						}

						ZEPAPIContext ctx = new ZEPAPIContext(origin, module, action, parameters, content, true, true, false, account, mProvisioning);
						ZEPAPIResponse response = mPAPIManager.execPAPIRequest(ctx);

						mZEStream.writeHeader(response.json());
					}
				}

				mZEStream.writeEndOfPacket();
				mZEStream.flush();
			}
		}
		catch (Throwable e)
		{
			ZELog.core.warn(this, "Exception: " + Utils.exceptionToString(e));
		} finally {
			mZEStream.close();
		}
	}
}
