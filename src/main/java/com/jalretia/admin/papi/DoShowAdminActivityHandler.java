/*
 * Handles the showAdminActivity admin API call, which either returns logged admin actions matching
 * filters or sends them out as a notification. handle copies the request parameters into instance
 * fields, checks authentication and converts the optional start and end timestamps into calendars.
 * It then calls handleNotificationMode or handleBrowseMode, which both read those fields and so
 * depend on handle having set them for the current request. Notification mode queues a
 * ZxSendLogNotificationOperation when the requester's mailbox is local and otherwise forwards the
 * request to that mailbox's host. Browse mode queries ZxAdminActivityLogger and converts each
 * action to JSON through addActionToJsonArray.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.FilterLogResult;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxLogSearchParameters;
import com.jalretia.admin.services.AdminModuleSwitches;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.ModuleNotRunning;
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
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.admin.ZxSendLogNotificationOperation;
import com.jalretia.utils.DateUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * This class extends ZEPAPIHandler and it handles the request for showAdminActivity API.
 * Allows both to view only admin actions and to send notification email to the desired recipients
 */
public class DoShowAdminActivityHandler extends ZEPAPIHandler
{
	private final MailboxManager mMailboxManager;
	private final Provisioning mProvisioning;
	private final ZEClientHelper mClientHelper;
	/**
	 * These per-request fields are overwritten at the start of every handle call and read by the
	 * two mode methods.
	 */
	private String admin;
	private String actionName;
	private String clientIP;
	private boolean showAuths;
	private boolean timeOrderDescending;
	private Integer maxResultSize;
	private boolean briefcase;
	private boolean attachment;
	private String additionalNotifications;
	private Account delAdminAccount;
	private String success;
	private Calendar start;
	private Calendar end;
	private ZEPAPIContext context;
	private final ZxAdminActivityLogger mAdminActivityLogger;
	private final AdminModuleSwitches mModuleSwitches;
	private final OperationManager mOperationManager;
	private final ConfigAccessor mConfigAccessor;

	/**
	 * @param mailboxManager the mailbox manager taken from Zimbra libraries
	 * @param provisioning the provisioning taken from Zimbra libraries
	 * @param adminActivityLogger the log administrative actions
	 * @param moduleSwitches switches
	 * @param operationManager the operationManager
	 * @param configAccessor the configAccessor
	 */
	@Inject
	public DoShowAdminActivityHandler(
		MailboxManager mailboxManager,
		Provisioning provisioning,
		ZxAdminActivityLogger adminActivityLogger,
		AdminModuleSwitches moduleSwitches,
		OperationManager operationManager,
		ConfigAccessor configAccessor)
	{
		mMailboxManager = mailboxManager;
		mProvisioning = provisioning;
		mAdminActivityLogger = adminActivityLogger;
		mModuleSwitches = moduleSwitches;
		mOperationManager = operationManager;
		mConfigAccessor = configAccessor;
		mClientHelper = new ZEClientHelper();
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
	{
		this.context = context;
		this.admin = context.getParameter("admin", null);
		this.actionName = context.getParameter("actionName", null);
		String startStr = context.getParameter("dateStart", null);
		String endStr = context.getParameter("dateEnd", null);
		this.clientIP = context.getParameter("clientIP", null);
		this.success = context.getParameter("outcome", "all");
		this.showAuths = context.getBoolean("showAuths", false);
		this.timeOrderDescending = context.getBoolean("timeOrderDescending", false);
		// maxResultSize defaults to 1000 and reaches both modes. briefcase, attachment and
		// additionalNotifications, which default to true, true and empty, are used only in
		// notification mode.
		this.maxResultSize = context.getInteger("maxResultSize", 1000);
		boolean notificationMode = context.getBoolean("notificationMode", false);
		this.briefcase = context.getBoolean("briefcase", true);
		this.attachment = context.getBoolean("attachment", true);
		this.additionalNotifications = context.getParameter("additionalNotifications", "");
		this.delAdminAccount = context.getAuthAccount();

		// A system admin filter, matched case-insensitively, is rewritten to a fixed account name
		// before any search or forwarding.
		if (admin != null && admin.equalsIgnoreCase("system"))
		{
			admin = "zimbra";
		}

		if (delAdminAccount == null)
		{
			return encodeError(new AuthenticationError());
		}

		// start and end are reset because the fields still hold the previous request's values, so
		// an absent parameter leaves null rather than the last request's calendar.
		this.start = null;
		this.end = null;

		if (endStr != null)
		{
			// Timestamps are epoch milliseconds in base 10; a non-numeric value throws
			// NumberFormatException out of handle instead of returning an encoded error.
			long endTimestamp = Long.parseLong(endStr, 10);
			this.end = new GregorianCalendar();
			end.setTimeInMillis(endTimestamp);
		}

		if (startStr != null)
		{
			long startTimestamp = Long.parseLong(startStr, 10);
			this.start = new GregorianCalendar();
			start.setTimeInMillis(startTimestamp);
		}

		if (notificationMode)
		{
			return handleNotificationMode();
		}
		return handleBrowseMode();
	}

	/*
	If this mode is selected, this action is triggered and a notification is sent to the recipients
	 */
	private ZEPAPIResponse handleNotificationMode()
		throws ZxError
	{
		// The module switch is checked before anything else in this mode, and a stopped module
		// throws ModuleNotRunning rather than returning an encoded response.
		if (!mModuleSwitches.getModuleSwitch().isOn())
		{
			throw new ModuleNotRunning("ZxPowerstore");
		}

		ZEPAPIResponse resp = new ZEPAPIResponse();

		try
		{
			// The operation is queued only on the server that holds the requester's mailbox; for a
			// requester on another server the call is forwarded to that server.
			if (mProvisioning.onLocalServer(delAdminAccount))
			{
				// additionalNotifications is split on commas followed by optional spaces, and
				// limit -1 keeps empty pieces: "a, b" gives [a, b] and the default empty string
				// gives one empty entry.
				ZxSendLogNotificationOperation op = new ZxSendLogNotificationOperation(
					mMailboxManager,
					context.getOrigin(),
					delAdminAccount,
					admin, //triggeringAdmin
					actionName,
					start,
					end,
					clientIP,
					success,
					maxResultSize,
					showAuths,
					timeOrderDescending,
					briefcase,
					attachment,
					additionalNotifications.split(",[ ]*", -1),
					mProvisioning,
					mAdminActivityLogger,
					mConfigAccessor);
				final Operation operation = new LegacyOperationProxy( op );
				mOperationManager.queueOperation( operation );
				JSONObject response = new JSONObject();
				// The caller gets the operation id and current server at once; the notification
				// itself is sent later by the queued operation.
				response.put("operationId", op.getUUId().toString() );
				response.put("server", ZEConfig.getCurrentServer() );
				resp.json().put("response", response  );
				resp.setOk();
				return resp;
			}
			else
			{
				String destinationHost = delAdminAccount.getMailHost();
				// The forwarded request mirrors the local parameters but sends the calendars as
				// epoch milliseconds or null and additionalNotifications as the unsplit string.
				JSONObject request = new JSONObject()
					.put("module","ZxAdmin")
					.put("zxlink",true)
					.put("action","notifyLogs")
					.put("origin",context.getOrigin())
					.put("requester",delAdminAccount.getId())
					.put("admin",admin)
					.put("actionName",actionName)
					.put("calStart",start != null ? start.getTimeInMillis() : null)
					.put("calEnd",end != null ? end.getTimeInMillis() : null)
					.put("fromIP",clientIP)
					.put("outcome",success)
					.put("maxResultSize",maxResultSize)
					.put("showAuths",showAuths)
					.put("timeOrderDescending",timeOrderDescending)
					.put("briefcase",briefcase)
					.put("attachment",attachment)
					.put("additionalNotifications",additionalNotifications);

				ZELinkStream stream = null;

				try
				{
					stream = mClientHelper.sendRequestTo(request,destinationHost);
					// The remote ok flag and response object are copied unchanged, so the caller
					// sees the remote server's outcome; any failure while sending or reading is
					// encoded into resp.
					Boolean result = stream.getJSON().getBoolean("ok");
					JSONObject response = stream.getJSON().getJSONObject("response");
					resp.json().put("ok",result);
					resp.json().put("response",response);
				}
				catch (Exception ex)
				{
					return encodeException(resp, ex);
				}
				finally
				{
					// Once opened, the link stream is closed on every path, including after a
					// failure while reading its JSON.
					if (stream != null)
					{
						stream.close();
					}
				}

				return resp;
			}
		}
		catch (ZimbraException e)
		{
			// A ZimbraException from the server lookup or from reading the account's mail host is
			// encoded into resp.
			return encodeException(resp, e);
		}
	}

	/*
	If this mode is selected the response will contain the requested admin actions
	 */
	private ZEPAPIResponse handleBrowseMode()
	{
		ZEPAPIResponse resp = new ZEPAPIResponse();
		ZxAdminActivityLogger logger = mAdminActivityLogger;
		JSONArray mainArray = new JSONArray();
		List<String> unreachableServers = new ArrayList<String>();

		// An account that is not a full admin passes its own name as the first search parameter; a
		// full admin passes null there.
		ZxLogSearchParameters sp = new ZxLogSearchParameters(
			!delAdminAccount.isIsAdminAccount() ? delAdminAccount.getName() : null,
			admin,
			actionName,
			start,
			end,
			clientIP,
			success,
			maxResultSize,
			showAuths);

		FilterLogResult result;

		try
		{
			// timeOrderDescending selects the newest-first filter; otherwise filterActions runs
			// with the same parameters.
			if (timeOrderDescending)
				result = logger.filterActionsNewestToLast(null, sp);
			else
				result = logger.filterActions(null, sp);

			unreachableServers.addAll(result.unreachableServers);
		}
		catch (IOException e)
		{
			// An IOException while reading the logs aborts the whole browse and is encoded into
			// resp, so no action list is returned.
			return encodeException(resp, e);
		}

		for (ZxAdminAction action: result.adminActionList)
		{
			addActionToJsonArray(mainArray, action);
		}

		// unreachableServers and allLogsRead are sent with the actions so the caller can tell
		// whether every server's log was read.
		resp.json().put("response",
			new JSONObject()
				.put("adminActions", mainArray)
				.put("unreachableServers", new JSONArray(unreachableServers))
				.put("allLogsRead", result.allLogsRead));
		resp.setOk();

		return resp;
	}

	/**
	 * You just need to call this method to convert admin action in JSONArray to add it to the response
	 */
	private void addActionToJsonArray(JSONArray mainArray, ZxAdminAction action)
	{
		JSONObject jsonAction = new JSONObject();
		DateFormat df = DateUtils.createDateFormat();
		jsonAction.put("admin", action.mAdmin);
		jsonAction.put("action", action.mAction);
		// The stored timestamp is epoch milliseconds and is rendered with the format from
		// DateUtils.createDateFormat.
		jsonAction.put("time", df.format(new Date(action.mTimeStamp)));
		jsonAction.put("clientIP", action.clientIP);
		jsonAction.put("success", action.mOutcome);
		// The info key is left out entirely when an action has no extra info, rather than sent as
		// an empty object.
		if (action.mActionInfo != null && ! action.mActionInfo.isEmpty())
		{
			jsonAction.put("info", new JSONObject(action.mActionInfo));
		}
		mainArray.put(jsonAction);
	}

	/**
	 * Delegated admins are allowed to use this handler.
	 */
	@Override
	public boolean allowDelegatedAdmin(ZEPAPIContext context)
	{
		// Returning true lets delegated admins call this handler; browse mode then passes a
		// non-admin requester's own name in its search parameters.
		return true;
	}
}
