/*
 * Replaces the approved and unapproved application lists recorded for one device of an account.
 * The account is resolved by exact name, its mailbox is opened, and the two raw parameter strings
 * go unchanged to DeviceDbManager.updateApplications. Any failure along the way is returned as an
 * encoded exception.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DoUpdateApplicationsHandler extends ZEPAPIHandler {

	private final Provisioning   mProvisioning;
	private final DeviceDbManager mDeviceDbManager;
	private MailboxManager mMailboxManager;

	@Inject
	public DoUpdateApplicationsHandler(
		Provisioning    provisioning,
		DeviceDbManager deviceDbManager,
		MailboxManager mailboxManager)
	{
		mProvisioning = provisioning;
		mDeviceDbManager = deviceDbManager;
		mMailboxManager = mailboxManager;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
	{
		ZEPAPIResponse resp = new ZEPAPIResponse();

		try {

			String  accountName = context.getParameter("accountName");
			// The device id and both application lists are optional and default to null, and they
			// are forwarded as they are. How a null is treated is left to updateApplications.
			String  deviceId    = context.getParameter("deviceId", null);
			String applicationApproved   = context.getParameter("approvedApplications", null);
			String applicationUnapproved   = context.getParameter("unapprovedApplications", null);

			// Only the name is looked up here, unlike the password handlers, which accept a name
			// or an id.
			Account account = mProvisioning.getAccountByName(accountName);

			if(account == null) {
				return encodeError(new UnableToFindAccountError(accountName));
			}

			Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
			mDeviceDbManager.updateApplications(mbox, deviceId, applicationApproved, applicationUnapproved);

			resp.json().put("response", "Permitted applications resetted.");
			resp.setOk();
			return resp;
		} catch(Throwable ex) {
			return encodeException(ex);
		}
	}
}
