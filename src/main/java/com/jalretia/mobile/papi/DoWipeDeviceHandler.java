/*
 * Flags one device of an account so that it is wiped. The request must carry confirm=true, which
 * guards against accidental calls. After that, the account is resolved by name, its mailbox is
 * opened, and the device's status in DeviceDbManager is set to the value the wipe uses. Delegated
 * admins are allowed to make this call.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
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
import org.openzal.zal.exceptions.ZimbraException;

public class DoWipeDeviceHandler extends ZEPAPIHandler
{
	private final Provisioning mProvisioning;
	private final DeviceDbManager mDeviceDbManager;
	private final MailboxManager mMailboxManager;

	@Inject
	public DoWipeDeviceHandler(
		Provisioning provisioning,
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
			String accountName     = context.getParameter("accountName");
			String deviceId        = context.getParameter("deviceId", null);
			// When confirm is absent it defaults to false, so omitting it is rejected the same way
			// as sending false.
			boolean confirm        = context.getBoolean("confirm", false);

			if (!confirm)
			{
				// The confirm check runs before any lookup, so an unconfirmed request touches no
				// account or mailbox.
				return encodeError(new InvalidValueForParameter("confirm"));
			}

			Account account = mProvisioning.getAccountByName(accountName);
			if (account == null)
			{
				return encodeError(new UnableToFindAccountError(accountName));
			}


			Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
			// mark the device for wiping
			mDeviceDbManager.setDeviceStatus(mbox, deviceId, (byte) 3);

		} catch (ZimbraException ex) {
			return encodeException(ex);
		}

		// The response carries no payload beyond the ok flag.
		return resp.setOk();
	}

	@Override
	public boolean allowDelegatedAdmin(ZEPAPIContext context)
	{
		return true;
	}
}
