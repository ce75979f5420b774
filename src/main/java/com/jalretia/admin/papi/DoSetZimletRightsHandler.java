/*
 * Handles an admin API call that grants the administrative zimlet rights to all delegated admins
 * through ZxAdminUtils and reports the outcome. The caller must be authenticated. When admin
 * logging is enabled, each attempt, successful or not, is recorded as a ZxSetZimletRights action
 * with the caller's name and the requestIp parameter.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * This class elaborates the requests for the DoSetZimletRights action
 */
public class DoSetZimletRightsHandler extends ZEPAPIHandler
{

	private final Provisioning mProvisioning;
	private final AdminProperties mAdminProperties;
	private final ZxAdminActivityLogger mAdminActivityLogger;

	/**
	 *
	 * @param provisioning The Provisioning object from Zimbra
	 * @param adminProperties used to take the admin properties for adminLog
	 * @param adminActivityLogger the object that logs admin actions
	 */
	@Inject
	public DoSetZimletRightsHandler(
		Provisioning provisioning,
		AdminProperties adminProperties,
		ZxAdminActivityLogger adminActivityLogger)
	{
		mProvisioning = provisioning;
		mAdminProperties = adminProperties;
		mAdminActivityLogger = adminActivityLogger;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context)
		throws ZxError, JSONException
	{
		ZEPAPIResponse resp = new ZEPAPIResponse();
		ZxAdminActivityLogger logger = mAdminActivityLogger;
		Map<String, String> info = new HashMap<String, String>();
		String fromIP = context.getParameter("requestIp", "");
		Account authAccount = context.getAuthAccount();

		// The authentication check comes first, so an anonymous call neither changes rights nor
		// writes a log entry.
		if(authAccount == null) return encodeError(resp, new AuthenticationError());

		// The pair's first value is the success flag and its second value is the failure reason,
		// which is read only on the failure branch.
		ZxPair<Boolean, String> result = ZxAdminUtils.setDelegatedAdminJalreTiaZimletRights(mProvisioning);
		if(result.first())
		{
			if (mAdminProperties.isAdminLogEnabled())
			{
				ZxAdminAction action = new ZxAdminAction(
					authAccount.getName(),
					"ZxSetZimletRights",
					true,
					fromIP,
					System.currentTimeMillis(),
					info
				);
				logger.addAction(action);
			}
			resp.json().put("message", "Administrative zimlet rights set for all delegated admins.");
			resp.setOk();
		}
		else
		{
			if (mAdminProperties.isAdminLogEnabled())
			{
				// The info map stays empty for a successful action and holds only the reason for a
				// failed one.
				info.put("reason", result.second());
				ZxAdminAction action = new ZxAdminAction(
					authAccount.getName(),
					"ZxSetZimletRights",
					false,
					fromIP,
					System.currentTimeMillis(),
					info
				);
				logger.addAction(action);
			}
			// Failure returns a fresh encoded GenericError carrying the reason rather than resp.
			return encodeError(new GenericError(result.second()));
		}

		return resp;
	}
}
