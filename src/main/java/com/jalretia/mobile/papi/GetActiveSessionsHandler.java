/*
 * Lists active mobile sync sessions visible to the requesting account. Local sessions come from
 * DeviceTracker. Each session is enriched with mailbox data and item counts read from the device's
 * most recent sync states. A non-admin requester sees only accounts in domains delegated to it,
 * and its request also fans out to every other server, whose session arrays are appended.
 * Per-device, per-folder and per-server failures are skipped so that a partial list is still
 * returned.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.admin.ZxDomainAdminPrivilege;
import com.jalretia.core.config.AccountConfig;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.mobile.v2.engine.devices.FullDeviceInfo;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;

import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.ZimbraException;

public class GetActiveSessionsHandler extends ZEPAPIHandler
{

	private final Provisioning mProvisioning;
	private final DeviceTracker mDeviceTracker;
	private final MailboxManager mMailboxManager;
	private final SyncStateStoreReader mSyncStateStoreReader;
	/**
	 * The client helper is created directly rather than injected, and it is used only for the
	 * calls to other servers.
	 */
	private final ZEClientHelper mClientHelper;

	@Inject
	public GetActiveSessionsHandler(
		Provisioning provisioning,
		DeviceTracker deviceTracker,
		MailboxManager mailboxManager,
		SyncStateStoreReader syncStateStoreReader)
	{
		mProvisioning = provisioning;
		mDeviceTracker= deviceTracker;
		mMailboxManager = mailboxManager;
		mSyncStateStoreReader = syncStateStoreReader;
		mClientHelper = new ZEClientHelper();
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
			try
			{
				// Delegation settings are loaded only for non-admins. They stay null for full
				// admins, and getActiveSessions reads them only when the requester is not an
				// admin.
				delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning);
			} catch (ZimbraException e) {

				// When the settings cannot be read, the handler answers ok with an empty sessions
				// array instead of an error.
				resp.json().put("response", new JSONObject().put("sessions", new JSONArray()));
				return resp.setOk();
			}
		}

		// The requester's id is passed, so getActiveSessions looks it up again and repeats the
		// admin check itself.
		JSONObject sessions = getActiveSessions(authAccount.getId(), delegationSettings);

		// Only non-admin requests fan out to other servers. A full admin receives only the
		// sessions tracked on this server.
		if(!authAccount.isIsAdminAccount())
		{
			JSONObject request = new JSONObject();
			request.put("module",  "ZxMobile");
			request.put("action",  "getActiveSessions");
			// The remote call carries the requester's id as adminName, so the remote server can
			// apply the same delegation filter.
			request.put("adminName", authAccount.getId());
			request.put("zxlink",  true);

			for(String host : ZEConfig.getServerList(mProvisioning))
			{
				ZELinkStream  stream = null;
				try
				{
					// The current server is skipped because its sessions are already in the local
					// result.
					if(ZEConfig.getCurrentServer().equals(host))
					{
						continue;
					}
					stream = mClientHelper.sendRequestTo(request,host);

					JSONObject result = stream.getJSON().getJSONObject("result");
					// Remote entries are appended to the local "sessions" array, so the response
					// holds one flat list across servers.
					sessions.getJSONArray("sessions").addAll( result.getJSONArray("sessions") );

				} catch (Exception ex) {
					// An unreachable or malformed server is logged and skipped, and the remaining
					// hosts are still queried.
					ZELog.mobile.warn("Unable to communicate with server " + host + ": " + ex.getMessage());
				}
				finally
				{
					// The stream is closed whatever happened after it was opened.
					if(stream != null)
					{
						stream.close();
					}
				}
			}
		}

		resp.json().put("response", sessions);
		return resp.setOk();
	}

	@Override
	public boolean needsModuleEnabled()
	{
		return false;
	}

	/**
	 * Builds {"sessions": [...]} from every device the tracker knows. Any exception escaping the
	 * loop, including a missing requester, collapses the whole result to an empty array.
	 */
	public JSONObject getActiveSessions(String adminId, ZxDelegationSettings delegationSettings)
	{
		try {
			Account requester = mProvisioning.getAccountById(adminId);

			if (requester == null) {
				throw new Exception("No admin found with id " + adminId);
			}

			Iterator<FullDeviceInfo> allSession = mDeviceTracker.getAllDevices();
			JSONArray jSessions = new JSONArray();

			DbDeviceInfo currentDeviceState;
			while (allSession.hasNext()) {
				currentDeviceState = allSession.next();
				JSONObject jSession = new JSONObject();

				Mailbox mailbox;
				try {
					mailbox = mMailboxManager
						.getMailboxByAccountId(currentDeviceState.getAccountId());
				} catch (Exception e) {
					// A device whose account has no retrievable mailbox is left out of the list.
					ZELog.mobile.warn("Cannot retrieve mailbox for account " + currentDeviceState
						.getAccountId() + ": " + e.getMessage());
					continue;
				}

				Account account = mProvisioning.getAccountById(currentDeviceState.getAccountId());

				if (!requester.isIsAdminAccount()) {
					try {

						// A non-admin never sees sessions of admin accounts or of devices whose
						// account no longer resolves.
						if (account == null || account.isIsAdminAccount()) {
							continue;
						}

						String domainName = account.getDomainName();

						boolean found = false;
						// A session is kept only if some delegation row matches both the device
						// account's domain and this admin's id. An admin delegated only for domain
						// a.com therefore skips a device whose account is in b.com.
						for (ZxDomainAdminPrivilege row : delegationSettings.settingList) {
							if (row.domain.getName().equals(domainName) && row.admin.getId()
								.equals(adminId)) {
								found = true;
								break;
							}
						}
						if (!found) {
							continue;
						}
					} catch (ZimbraException e) {
						ZELog.mobile
							.warn("Cannot retrieve account for user " + account.getName() + ": "
								+ e.getMessage());
						continue;
					}
				}

				// The AccountConfig is built directly on the mailbox, and only to report whether a
				// mobile password is set.
				AccountConfig accountConfig = new AccountConfig(mailbox);

				boolean hasMobilePassword = !accountConfig.getMobilePassword()
					.isEmpty();

				setSessionInfo(account, currentDeviceState, jSession);

				jSession.put("hasMobilePassword", hasMobilePassword);

				try {
					// The mail host is read from the account fetched again by name. A
					// ZimbraException leaves "server" as an empty string.
					jSession.put("server",
						mProvisioning.getAccountByName(account.getName())
							.getAttr(ProvisioningImp.A_zimbraMailHost));
				} catch (ZimbraException e) {
					jSession.put("server", "");
				}


				jSessions.put(jSession);
			}


			return new JSONObject().put("sessions",jSessions);
		} catch(Exception ex)
		{
			return new JSONObject().put("sessions",new JSONArray());
		}

	}

	@Override
	public boolean allowDelegatedAdmin(ZEPAPIContext context)
	{
		return true;
	}

	/**
	 * Fills the counters first, then the device fields. The mailbox is fetched again by account
	 * rather than reused from the caller.
	 */
	private void setSessionInfo(
		Account account,
		DbDeviceInfo currentDeviceState,
		JSONObject jSession) throws UnableToDecodeSyncState
	{
		setMostRecentSyncStateInfo(
			mMailboxManager.getMailboxByAccount(account),
			currentDeviceState,
			jSession);

		jSession.put("accountEmail", account.getName());
		jSession.put("lastSeen",     currentDeviceState.getLastSeen());
		jSession.put("deviceId",     currentDeviceState.getDeviceId());
		jSession.put("deviceType",   currentDeviceState.getDeviceType());
		jSession.put("userAgent",    currentDeviceState.getUserAgent());
		jSession.put("protocolVersion",currentDeviceState.getEasVersion().toString());
	}

	private void setMostRecentSyncStateInfo(
		Mailbox mailbox,
		DbDeviceInfo activeDeviceInfo,
		JSONObject jSession) throws UnableToDecodeSyncState
	{
		DeviceId lDeviceId = new DeviceId(activeDeviceInfo.getDeviceId());

		try {
			// The root folder's sync state has one item per synced folder, and those keys drive
			// the per-folder counts.
			SyncStateReadable mostRecentSyncState = mSyncStateStoreReader.readMostRecentSyncState(
				mailbox,
				lDeviceId,
				SyncStateKey.ID_FOLDER_ROOT
			);

			getCountResult(mailbox, lDeviceId, mostRecentSyncState, jSession);
		} catch(UnableToFindSyncState ex)
		{
			// A device with no root sync state yet reports all counters as zero rather than
			// failing.
			getEmptyResponse(jSession);
		}


	}

	private void getEmptyResponse(final JSONObject response)
	{
		response.put("numBadItems", 0);
		response.put("numEmails", 0);
		response.put("numEvents", 0);
		response.put("numContacts", 0);
		response.put("numTasks", 0);
	}

	private void getCountResult(
		Mailbox mailbox,
		DeviceId deviceId,
		SyncStateReadable mostRecentRoot,
		final JSONObject response)
	{
		int emails   = 0;
		int events   = 0;
		int contacts = 0;
		int tasks    = 0;
		int numBadItems = 0;

		for(ItemId folderId : mostRecentRoot.getItems().keySet())
		{
			try
			{
				SyncStateReadable currentSyncState = mSyncStateStoreReader.readMostRecentSyncState(
					mailbox,
					deviceId,
					folderId
				);

				// Folder types 5, 6, 15 and 11 add to emails, contacts, tasks and events. For
				// example, two type-5 folders holding 10 and 3 items give numEmails=13. Any other
				// type adds only to numBadItems.
				if (currentSyncState.getFolderType() == 5) {
					emails += currentSyncState.getItems().size();
				} else if (currentSyncState.getFolderType() == 6) {
					contacts += currentSyncState.getItems().size();
				} else if (currentSyncState.getFolderType() == 15) {
					tasks += currentSyncState.getItems().size();
				} else if (currentSyncState.getFolderType() == 11) {
					events += currentSyncState.getItems().size();
				}

				numBadItems += currentSyncState.getBadItems().size();

			} catch(UnableToDecodeSyncState |UnableToFindSyncState ex){}
		}

		response.put("numBadItems", numBadItems);
		response.put("numEmails", emails);
		response.put("numEvents", events);
		response.put("numContacts", contacts);
		response.put("numTasks", tasks);
	}
}
