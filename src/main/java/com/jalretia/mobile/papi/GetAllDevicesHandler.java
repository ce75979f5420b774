/*
 * Returns every mobile device visible to the requester across the cluster. Local devices come from
 * DevicesExtractor, filtered by delegation settings when the requester is not an admin. Every
 * other server is then asked for its local devices over a pooled link stream, and their arrays are
 * appended. Servers that cannot be reached or that answer badly are logged and skipped.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.UnableToRetrieveDelegationSettingsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.devices.DevicesExtractor;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetAllDevicesHandler extends ZEPAPIHandler
{
	private final ConfigAccessor mConfigAccessor;
	private final Provisioning       mProvisioning;
	private final ZxLinkStreamProvider mZxLinkStreamProvider;
	private final DevicesExtractor mDevicesExtractor;

	@Inject
	public GetAllDevicesHandler(
		ConfigAccessor configAccessor,
		Provisioning       provisioning,
		ZxLinkStreamProvider zxLinkStreamProvider,
		DevicesExtractor devicesExtractor)
	{
		mConfigAccessor = configAccessor;
		mProvisioning = provisioning;
		mZxLinkStreamProvider = zxLinkStreamProvider;
		mDevicesExtractor = devicesExtractor;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
	{
		ZEPAPIResponse resp = new ZEPAPIResponse();

		ZxDelegationSettings delegationSettings = null;
		Account authAccount = context.getAuthAccount();
		if(authAccount == null)
		{
			return encodeError(new AuthenticationError());
		}

		if(! authAccount.isIsAdminAccount())
		{
			try {
				delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning);
			} catch (ZimbraException e) {
				// Unlike the sessions handler, a failure to load delegation settings is returned
				// as an error rather than as an empty list.
				return encodeError(new UnableToRetrieveDelegationSettingsError());
			}
		}

		JSONObject devices = getAllDevices(
			delegationSettings,
			authAccount
		) ;

		resp.json().put("response", devices );
		return resp.setOk();
	}

	/**
	 * Delegation settings are null for full admins, and DevicesExtractor receives them together
	 * with the requester to filter the local list.
	 */
	protected JSONObject getAllDevices(
		ZxDelegationSettings delegationSettings,
		Account authAccount)
			throws ZxError
	{
		JSONObject response = new JSONObject();
		JSONArray devices = mDevicesExtractor.getAllLocalDevices(delegationSettings, authAccount);


		JSONObject request = new JSONObject();
		request.put("module",  "ZxMobile");
		request.put("action",  "getAllLocalDevices");
		// The requester's name is sent here, whereas the sessions handler sends its id.
		request.put("adminName", authAccount.getName());
		request.put("zxlink",  "true");

		for(String host : mConfigAccessor.getServerList())
		{
			if(!mConfigAccessor.getCurrentServer().equals(host))
			{
				try
				{
					// When getStreamTo cannot connect it throws UnableToConnectToServerError, and
					// that host is skipped without logging.
					ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(host);
					try
					{
						stream.writeHeader(request);
						stream.writeEndOfPacket();

						// If no reply packet arrives, the host is logged and skipped, and the
						// finally block still runs for it.
						if(!stream.readPacket())
						{
							ZELog.mobile.info("Unable read devices list from " + host );
							stream.close();
							continue;
						}
						// A reply without "ok" counts as a failure, so only explicit successes
						// contribute devices.
						if(stream.getJSON().optBoolean("ok",false))
						{
							JSONArray remoteDevices = stream.getJSON().getJSONArray("devices");
							// Remote devices are appended to the local array, so the result is one
							// flat list.
							devices.addAll(remoteDevices);
						}
						else
						{
							ZELog.mobile.warn("Unable to read devices list from " + host );
						}
					}
					catch (Exception ex)
					{
						ZELog.mobile.warn("Unable to communicate with server " + host );
					}
					finally
					{
						// Once a stream is obtained it is always handed back to the provider for
						// this host, whatever the outcome of the exchange.
						mZxLinkStreamProvider.pushStream(stream, host);
					}
				}
				catch(UnableToConnectToServerError ex)
				{
					continue;
				}
			}
		}

		return response.put("devices", devices );
	}

	@Override
	public boolean needsModuleEnabled()
	{
		// Returning false means this handler does not ask for the module-enabled precondition.
		return false;
	}

	@Override
	public boolean allowDelegatedAdmin(ZEPAPIContext context)
	{
		return true;
	}
}
