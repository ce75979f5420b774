/*
 * Admin module that plugs into the host's module framework and answers link requests about admin
 * activity logs, monthly reports, log notification mails and per-server quota usage. The injector
 * builds it once as a singleton. The constructor loads properties, fills the PAPI handler map and
 * registers operation policies. `startServerMode` repairs delegated zimlet rights and may start
 * the module. `execZxLink` picks a branch from the request's "action" string and always answers
 * through the stream's header, sometimes followed by raw data. Log queries go through the shared
 * activity logger, and notification sends are queued on the operation manager rather than run
 * inline.
 */
package com.jalretia.admin;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.papi.AdminPapiHandlerPopulator;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.properties.AdminPropertyPopulator;
import com.jalretia.admin.report.AdminReportFactory;
import com.jalretia.admin.services.AdminModuleSwitches;
import com.jalretia.backport.AccountData;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnknownActionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleProperties;
import com.jalretia.lib.PapiHandlerProvider;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.AdminModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.admin.ZxSendLogNotificationOperation;
import com.jalretia.op.policies.AdminOperationPolicyPopulator;
import com.jalretia.op.policies.OperationPolicyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

@Singleton
public class AdminModule implements ZEModule, ZELinkAPI
{
	public final static String MODULE_NAME = "ZxAdmin";

	private final ConfigAccessor      mConfigAccessor;
	private final AdminProperties     mAdminProperties;
	private final AdminModuleSwitches mModuleSwitches;
	private final MailboxManager      mMailboxManager;
	private final ZxAdminActivityLogger mAdminActivityLogger;
	private final AdminModuleStarter  mAdminModuleStarter;
	private final OperationManager mOperationManager;
	private final AdminReportFactory mAdminReportFactory;

	private final Provisioning mProvisioning;

	/**
	 * Returns the same map as `getHandlerProvider`, so handlers added by the populator are visible
	 * through both accessors.
	 */
	@Override
	public PapiHandlerProvider getHandlerFactory()
	{
		return mPapiHandlerProviderMap;
	}

	@Inject
	public AdminModule(
		AdminOperationPolicyPopulator adminOperationPolicyPopulator,
		OperationPolicyManager operationPolicyManager,
		MailboxManager mailboxManager,
		Provisioning provisioning,
		AdminModuleSwitches adminModuleSwitches,
		AdminProperties adminProperties,
		AdminPropertyPopulator adminPropertyPopulator,
		ConfigAccessor configAccessor,
		ZxAdminActivityLogger adminActivityLogger,
		AdminModuleStarter adminModuleStarter,
		OperationManager operationManager,
		AdminPapiHandlerPopulator adminPapiHandlerPopulator,
		AdminReportFactory adminReportFactory
	)
	{
		mMailboxManager = mailboxManager;
		mAdminActivityLogger = adminActivityLogger;
		mAdminModuleStarter = adminModuleStarter;
		mOperationManager = operationManager;
		mAdminReportFactory = adminReportFactory;

		ZELog.core.debug("Creating Admin Module");
		mModuleSwitches = adminModuleSwitches;
		mProvisioning = provisioning;
		mConfigAccessor = configAccessor;
		mAdminProperties = adminProperties;
		// Properties are populated here, before any caller can read them through
		// `getModuleProperties` or the startup check.
		mAdminProperties.populate(adminPropertyPopulator);
		// Safe to call here because Java runs field initializers, including the map declared
		// below, before the constructor body.
		adminPapiHandlerPopulator.populate(mPapiHandlerProviderMap);

		adminOperationPolicyPopulator.populate(operationPolicyManager);
	}

	private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

	@Override
	public void startServerMode() throws ZxError
	{
		// Rights are repaired on every server start, even when the module itself stays off.
		fixZimletAdminRights();
		// Whether the module starts on startup is read from the already populated properties;
		// otherwise it stays off until something else starts it.
		if( mAdminProperties.isModuleEnabledOnStartup() )
		{
			mAdminModuleStarter.start();
		}
	}

	/**
	 * Failures are kept from stopping startup. A false result is logged as an error with its
	 * reason, while any thrown Throwable is only logged at debug level.
	 */
	private void fixZimletAdminRights()
	{
		try {
			ZxPair<Boolean,String> out = ZxAdminUtils.setDelegatedAdminJalreTiaZimletRights(mProvisioning);
			boolean result = out.first();
			String reason  = out.second();
			if (!result) {
				ZELog.core.err(reason);
			}
		} catch (Throwable ex) {
			ZELog.admin.debug(this, "Exception: " + Utils.exceptionToString(ex));
		}
	}

	@Override
	public void startConsoleMode() throws ZxError
	{
	}

	@Override
	public void stop() throws ZxError
	{
		// Stopping only switches the module off; the handler map and the registered policies stay
		// in place.
		mModuleSwitches.getModuleSwitch().turnOff();
	}

	@Override
	public @NotNull String getModuleName()
	{
		return MODULE_NAME;
	}

	@Override
	public void licenseChanged()
	{
	}

	@Override
	public boolean isEnabledOnMigMode()
	{
		return false;
	}

	@Override
	public void execZxLink(ZELinkStream stream, JSONObject request)
		throws Exception
	{
		// The action string selects the branch. An unknown value falls through to
		// `UnknownActionError`.
		String action = request.getString("action");

		if( action.equals("filterActions") ) {
			String admin  = request.getString("admin");
			String actionName    = request.getString("actionName");
			String fromIP = request.getString("fromIP");
			// Each bound is optional. A calendar is created and then reset to null when the
			// timestamp key is missing or not a number, which the search treats as no bound on
			// that side.
			Calendar calStart = null, calEnd = null;
			try {
				calStart = new GregorianCalendar();
				calStart.setTimeInMillis(request.getLong("calStart"));
			} catch(JSONException ex) { calStart = null; }
			try {
				calEnd   = new GregorianCalendar();
				calEnd.setTimeInMillis(request.getLong("calEnd"));
			} catch(JSONException ex) { calEnd = null; }
			String outcome = request.getString("outcome");

			JSONObject header = new JSONObject();

			// The remaining filters, including the result cap and whether auth events are shown,
			// are read with the strict getters, so these keys must be present.
			ZxLogSearchParameters searchParameters = new ZxLogSearchParameters(request.getString("requester"), admin, actionName, calStart, calEnd, fromIP, outcome, request.getInt("maxResultSize"), request.getBoolean("showAuths"));

			// Searches only this server's logs; the first argument is passed as null. The counters
			// report how much was scanned and whether every log was read.
			FilterLogResult filterLogResult = mAdminActivityLogger.filterActionsLocal(null, searchParameters);
			AdminActionListEncoder actionListEncoder = new AdminActionListEncoder(filterLogResult.adminActionList);
			JSONArray actionsHeader = actionListEncoder.encode();

			header.put("ok", true);
			header.put("result", new JSONObject()
					.put("actions",   actionsHeader)
					.put("logsRead",  filterLogResult.logsRead)
					.put("filesRead", filterLogResult.filesRead)
					.put("allLogsRead", filterLogResult.allLogsRead));
			stream.writeHeader(header);
		}
		else if( action.equals("filterActionsNewestToLast") ) {
			String admin  = request.getString("admin");
			String actionName    = request.getString("actionName");
			String fromIP = request.getString("fromIP");
			Calendar calStart = null, calEnd = null;
			try {
				calStart = new GregorianCalendar();
				calStart.setTimeInMillis(request.getLong("calStart"));
			} catch(JSONException ex) { calStart = null; }
			try {
				calEnd   = new GregorianCalendar();
				calEnd.setTimeInMillis(request.getLong("calEnd"));
			} catch(JSONException ex) { calEnd = null; }
			String outcome = request.getString("outcome");

			JSONObject header = new JSONObject();

			ZxLogSearchParameters searchParameters = new ZxLogSearchParameters(request.getString("requester"), admin, actionName, calStart, calEnd, fromIP, outcome, request.getInt("maxResultSize"), request.getBoolean("showAuths"));

			FilterLogResult filterLogResult = mAdminActivityLogger.filterActionsNewestToLastLocal(null, searchParameters);
			AdminActionListEncoder actionListEncoder = new AdminActionListEncoder(filterLogResult.adminActionList);
			JSONArray actionsHeader = actionListEncoder.encode();

			header.put("ok", true);
			header.put("result", new JSONObject()
			           .put("actions",   actionsHeader)
			           .put("logsRead",  filterLogResult.logsRead)
			           .put("filesRead", filterLogResult.filesRead)
			           .put("allLogsRead", filterLogResult.allLogsRead));
			stream.writeHeader(header);
		}
		else if( action.equals("getActions") ) {
			// The month is given as epoch milliseconds; the logger picks the month from this Date.
			long s_month = request.getLong("month");
			Date month = new Date(s_month);

			List<ZxAdminAction> actions = mAdminActivityLogger.getActionList(month).adminActionList;

			JSONObject header = new JSONObject();
			JSONArray actionsHeader = new AdminActionListEncoder(actions).encode();
			header.put("ok", true);
			header.put("result",
			           new JSONObject()
			           .put("actions", actionsHeader)
			);
			stream.writeHeader(header);
		}
		else if( action.equals("getReport") ) {
			long s_month = request.getLong("month");
			Date month = new Date(s_month);

			File reportFile = new File(mAdminReportFactory.getReportPath(month));

			if( reportFile.exists() ) {
				JSONObject header = new JSONObject();
				header.put("ok", true);
				stream.writeHeader(header);

				FileInputStream inputStream = new FileInputStream(reportFile);
				try {
					stream.writeStream(0, inputStream);
					stream.writeEndOfPacket();
				}
				finally {
					inputStream.close();
				}
			}
			else {
				JSONObject header = new JSONObject();
				header.put("ok", false);
				stream.writeHeader(header);
			}
		}
		else if( action.equals("saveReport") ) {
			long s_month = request.getLong("month");
			Date month = new Date(s_month);

			File reportFile = new File(mAdminReportFactory.getReportPath(month));

			// keeps the content of the last data stream received
			byte[] filePacket = null;
			ZELinkStream.ZEProtocolDataStream dataStreamPacket = null;
			while( (dataStreamPacket = stream.nextDataStream()) != null ) {
				filePacket = dataStreamPacket.getContent();
			}

			// Creates or overwrites the month's report file.
			FileOutputStream out = new FileOutputStream(reportFile);

			try {
				out.write(filePacket);
			}
			finally {
				out.close();
			}

			stream.writeHeader(new JSONObject().put("ok", true));
		}
		else if( action.equals("notifyLogs") )
		{
			String requester = request.getString("requester");
			Account requesterAccount = mProvisioning.getAccountById(requester);
			Calendar calStart = null;
			// Unlike the filter branches, the bounds here are skipped when the keys are absent.
			if( request.get("calStart") != null )
			{
				calStart = new GregorianCalendar();
				calStart.setTimeInMillis(request.getLong("calStart"));
			}
			Calendar calEnd = null;
			if( request.get("calEnd") != null )
			{
				calEnd = new GregorianCalendar();
				calEnd.setTimeInMillis(request.getLong("calEnd"));
			}
			String outcome = request.getString("outcome");

			String stringList = request.getString("additionalNotifications");
			// A missing list is turned into an empty string so the split below always has input.
			if( stringList == null )
			{
				stringList = "";
			}

			ZxSendLogNotificationOperation sendLogNotification = new ZxSendLogNotificationOperation(
				mMailboxManager,
				request.getString("origin"),
				requesterAccount,
				request.getString("admin"),
				request.getString("actionName"),
				calStart,
				calEnd,
				request.getString("fromIP"),
				outcome,
				request.getInt("maxResultSize"),
				request.getBoolean("showAuths"),
				request.getBoolean("timeOrderDescending"),
				request.getBoolean("briefcase"),
				request.getBoolean("attachment"),
				stringList.split(",[ ]*", -1),
				mProvisioning,
				mAdminActivityLogger,
				mConfigAccessor
			);

			// The legacy operation is wrapped so the operation manager can queue it. It runs
			// later, so the reply only confirms queueing.
			Operation operation = new LegacyOperationProxy(sendLogNotification);

			mOperationManager.queueOperation(
				operation
			);

			JSONObject header = new JSONObject();
			header.put("ok", true);
			// Returns the operation id and this server's name so the caller can track the queued
			// job.
			header.put(
				"result",
                new JSONObject()
                .put("operationId", sendLogNotification.getUUId().toString())
                .put("server", mConfigAccessor.getCurrentServer())
			);
			stream.writeHeader(header);
		}
		else if( action.equals("getLocalServerQuotaUsageList") ) {
			// Lists quota usage for accounts hosted on this server only. Each entry is encoded
			// with `UserQuotaUsage.toJSON`, whose keys `fromJSON` reads back.
			AccountData accountData = new AccountData(mProvisioning, mMailboxManager, mConfigAccessor);
			List<UserQuotaUsage> quList = accountData.searchAccountsOnCurrentServer();

			JSONArray quArray = new JSONArray();
			for (UserQuotaUsage qu : quList) {
				quArray.put(qu.toJSON());
			}
			JSONObject header = new JSONObject();
			header.put("ok", true);

			header.put("result", new JSONObject().put("quArray", quArray));
			stream.writeHeader(header);
		} else {
			throw new UnknownActionError(action);
		}

	}

	@Override
	public boolean allowDelegatedAdmin() {
		// Lets delegated admins call this module's link actions, not only global admins.
		return true;
	}

	@Override
	public String getLoggerName()
	{
		return "Admin Module";
	}

	@Override
	public PapiHandlerProviderMap getHandlerProvider()
	{
		return mPapiHandlerProviderMap;
	}

	@Override
	public ModuleProperties getModuleProperties() {
		return mAdminProperties;
	}

	@Override
	public ServiceSwitchProvider getSwitchProvider() {
		return mModuleSwitches;
	}
}
