/*
 * Builds monthly admin activity reports by folding each logged admin action into per-admin and
 * per-domain statistics, then letting an AdminReportUpdater add quota data. createCompleteReport
 * is the entry point: holding a single process-wide permit, it reads the month's saved report
 * file, rebuilds the report, or updates it when it lists unreachable servers. Reports are read
 * from JSON with a shared Jackson reader, and sendReport pushes a report to every configured
 * server. Test mode drops the file path, so each call builds a new report.
 */
package com.jalretia.admin.report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.inject.Inject;
import com.jalretia.admin.FilterLogResult;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ReportAlreadyBeingGeneratedError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxEmptyReportException;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import org.openzal.zal.exceptions.ZimbraException;

public class AdminReportFactory
{
  private final AdminProperties       mAdminProperties;
  private final ConfigAccessor        mConfigAccessor;
  private final ZEClientHelper        mClientHelper;
  /**
   * ObjectReader is immutable and can be shared across threads, so one static instance bound to
   * ZxAdminActivityReport serves all factories.
   */
  private static final ObjectReader   sJsonReader      = new ObjectMapper().reader(ZxAdminActivityReport.class);
  /**
   * When true, getReportPath returns null, so createCompleteReport skips the report file and
   * always builds from the logs.
   */
  private       boolean               mIsTesting       = false;

  @Inject
  public AdminReportFactory(
                               AdminProperties adminProperties,
                               ConfigAccessor configAccessor)
  {
    mAdminProperties = adminProperties;
    mConfigAccessor = configAccessor;
    mClientHelper = new ZEClientHelper();
  }

  public void activateTestMode()
  {
    mIsTesting = true;
  }

  public ZxAdminActivityReport fromJSONString(String json) throws IOException
  {
    return sJsonReader.<ZxAdminActivityReport>readValue(json);
  }

  public ZxAdminActivityReport fromJSONFile(File file) throws IOException, JSONException
  {
    return sJsonReader.<ZxAdminActivityReport>readValue(file);
  }

  /**
   * Copies the scalar fields and adds the original's map and set entries into the new report's own
   * collections. The stats objects inside the maps are the same instances, so changing one of them
   * shows in both reports.
   */
  public ZxAdminActivityReport copyReport(ZxAdminActivityReport originalReport)
  {
    ZxAdminActivityReport newReport  = new ZxAdminActivityReport();
    newReport.mMostActiveAdmin       = originalReport.mMostActiveAdmin;
    newReport.mMostActiveAdminActionCount   = originalReport.mMostActiveAdminActionCount;
    newReport.mLastLoginTimestamp    = originalReport.mLastLoginTimestamp;
    newReport.mLastLoginByAccount    = originalReport.mLastLoginByAccount;
    newReport.mTotCreatedAccounts    = originalReport.mTotCreatedAccounts;
    newReport.mTotDeletedAccounts    = originalReport.mTotDeletedAccounts;
    newReport.mTotCreatedDomains     = originalReport.mTotCreatedDomains;
    newReport.mTotDeletedDomains     = originalReport.mTotDeletedDomains;
    newReport.mTotCreatedDistributionLists     = originalReport.mTotCreatedDistributionLists;
    newReport.mTotDeletedDistributionLists     = originalReport.mTotDeletedDistributionLists;
    newReport.mMostActiveClientIPActionCount = originalReport.mMostActiveClientIPActionCount;
    newReport.mMostActiveClientIP    = originalReport.mMostActiveClientIP;
    newReport.mFirstActionTimestamp  = originalReport.mFirstActionTimestamp;
    newReport.mLastActionTimestamp   = originalReport.mLastActionTimestamp;
    newReport.mAdminActivity.putAll(originalReport.mAdminActivity);
    newReport.mDomainActivity.putAll(originalReport.mDomainActivity);
    newReport.mMissingServerList.addAll(originalReport.mMissingServerList);
    newReport.mEmptyServerList.addAll(originalReport.mEmptyServerList);
    newReport.mHasActions = originalReport.mHasActions;
    newReport.mTotAccountNumber = originalReport.mTotAccountNumber;

    return newReport;
  }

  /**
   * Starts from an empty report, folds in every action the logger returns for the month, then lets
   * the updater add that month's quota data from the handler.
   */
  public ZxAdminActivityReport buildReport(
                                              Date month,
                                              QuotaUsageDataHandler quotaUsageDataHandler,
                                              ZxAdminActivityLogger logger,
                                              AdminReportUpdater reportUpdater)
      throws ZxError
  {
    ZxAdminActivityReport report = new ZxAdminActivityReport();

    FilterLogResult result = logger.getActionList(month);
    report = addLogResults(report, result);
    reportUpdater.updateData(report, month, quotaUsageDataHandler, mConfigAccessor);

    return report;
  }

  public ZxAdminActivityReport updateReport(
                                               Date month,
                                               QuotaUsageDataHandler quotaUsageDataHandler,
                                               ZxAdminActivityLogger logger,
                                               AdminReportUpdater reportUpdater,
                                               ZxAdminActivityReport partialReport)
      throws ZxError
  {

    // The partial report is passed to the logger together with the month, and the returned actions
    // are added on top of its existing counts, so the passed object itself is changed and
    // returned.
    FilterLogResult result = logger.getActionList(month, partialReport);
    partialReport = addLogResults(partialReport, result);
    reportUpdater.updateData(partialReport, month, quotaUsageDataHandler, mConfigAccessor);

    return partialReport;
  }

  private ZxAdminActivityReport addLogResults(ZxAdminActivityReport report, FilterLogResult result)
  {
    // Once a report has actions this stays true, so an update pass that finds nothing new keeps
    // the earlier result.
    report.mHasActions = report.mHasActions || !result.adminActionList.isEmpty();

    for (ZxAdminAction action : result.adminActionList)
    {
      registerAction(report, action);
    }

    // Missing servers are replaced by this pass's unreachable servers, while empty servers
    // accumulate; a server that answers during an update therefore drops off the missing list.
    report.mMissingServerList = new HashSet<String>(result.unreachableServers);
    report.mEmptyServerList.addAll(result.emptyServers);

    return report;
  }

  /**
   * Static with one permit, so every factory instance in the process shares it and at most one
   * complete report is generated at a time.
   */
  private static final Semaphore reportSemaphore = new Semaphore(1);

  public ZxCreateReportResult createCompleteReport(
                                                      Date month,
                                                      ZxAdminActivityLogger logger,
                                                      QuotaUsageDataHandler quotaUsageDataHandler,
                                                      AdminReportUpdater reportUpdater,
                                                      boolean force)
      throws ZxError, IOException, JSONException, ZimbraException, ZxEmptyReportException
  {
    // tryAcquire does not wait: a second caller fails at once while another generation is running.
    if (!reportSemaphore.tryAcquire())
    {
      throw new ReportAlreadyBeingGeneratedError();
    }

    try
    {
      String path = getReportPath(month);

      // A null path comes only from test mode; the report is built from the logs and returned
      // flagged true.
      if (path == null)
      {
        ZxAdminActivityReport report = buildReport(month, quotaUsageDataHandler, logger, reportUpdater);
        if (!report.hasActions())
        {
          throw new ZxEmptyReportException();
        }
        return new ZxCreateReportResult(report, true);
      }

      File reportFile = new File(path);
      // Cases: with no file, a report is built. With a file and force true, the file is reloaded
      // and then updated when it lists missing servers, or rebuilt otherwise. With a file and
      // force false, the report is returned as read. Example: force true and a saved report
      // missing one server runs updateReport on that saved report.
      if (!reportFile.exists() || force)
      {
        ZxAdminActivityReport currentReport = null;
        if (reportFile.exists())
        {
          currentReport = fromJSONFile(reportFile);
        }
        ZxAdminActivityReport report;
        if (currentReport != null && !currentReport.mMissingServerList.isEmpty())
        {
          report = updateReport(month, quotaUsageDataHandler, logger, reportUpdater, currentReport);
        }
        else
        {
          report = buildReport(month, quotaUsageDataHandler, logger, reportUpdater);
        }
        // An empty result, whether built or updated, throws ZxEmptyReportException instead of
        // being returned.
        if (!report.hasActions())
        {
          throw new ZxEmptyReportException();
        }
        return new ZxCreateReportResult(report, true);
      }
      // Existing file and no force: the saved report is returned unchanged with the flag false,
      // whereas every built or updated report above carries true.
      return new ZxCreateReportResult(fromJSONFile(reportFile), false);
    }
    finally
    {
      // Released in finally, so a thrown error, including the empty-report exception, frees the
      // permit for the next caller.
      reportSemaphore.release();
    }
  }

  /**
   * Sends the report JSON to each server in the configured list as one stream packet, with a
   * header naming the saveReport action and the month in milliseconds. A failure or a reply
   * without ok true on one host is logged, and the loop moves on to the next host. A
   * JsonProcessingException from serializing the report is raised before any host is contacted.
   */
  public void sendReport(Date month, ZxAdminActivityReport report) throws JsonProcessingException
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "saveReport");
    request.put("zxlink", true);
    request.put("month", month.getTime());
    String json = report.toJSON();

    for(String host : mConfigAccessor.getServerList())
    {
      try
      {
        ZELinkStream stream = mClientHelper.openStreamTo(host);

        try
        {
          stream.writeHeader(request);
          stream.writeStream(0, json.getBytes(
              "UTF-8"));
          stream.writeEndOfPacket();
          // Waits for one reply packet; its JSON must hold ok true, otherwise a warning is logged.
          stream.readPacket();
          JSONObject info = stream.getJSON();
          if( !info.optBoolean("ok", false))
          {
            ZELog.admin.warn("Unable to communicate with server "+ host);
          }
        }
        finally
        {
          // Closes the stream whether the exchange worked or threw; the outer catch then logs the
          // failure.
          stream.close();
        }
      }
      catch(Exception ex)
      {
        ZELog.admin.warn("Unable to communicate with server "+ host);
      }
    }
  }

  /**
   * Adds one action to the report: to its admin's stats, to the first and last action timestamps,
   * and, for the action names checked below, to the stats of the domain it affects.
   */
  private void registerAction(ZxAdminActivityReport report,ZxAdminAction action)
  {
    ZxAdminActivityStats activity;
    if (report.mAdminActivity.get(action.mAdmin) != null)
    {
      activity = report.mAdminActivity.get(action.mAdmin);
      activity.registerAction(action);
    }
    else
    {
      activity = new ZxAdminActivityStats();
      activity.registerAction(action);
      report.mAdminActivity.put(action.mAdmin, activity);
    }

    // Null means no action has been seen yet, so the first action sets both bounds and later ones
    // only widen them.
    if (report.mFirstActionTimestamp == null ||
        action.mTimeStamp < report.mFirstActionTimestamp )
    {
      report.mFirstActionTimestamp = action.mTimeStamp;
    }
    if (report.mLastActionTimestamp == null ||
        action.mTimeStamp > report.mLastActionTimestamp)
    {
      report.mLastActionTimestamp = action.mTimeStamp;
    }

    String actionName = action.mAction;

    // Action names are matched ignoring case. For logins the domain comes from the admin's own
    // account name; a null domain or the text null skips the domain stats, though the action still
    // counts for the admin and the timestamps.
    if (actionName.equalsIgnoreCase("Auth"))
    {
      String domainName = ZxAdminUtils.getDomainNameFromAccountName(action.mAdmin);
      if (domainName != null && !domainName.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domainName);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerSuccessfulLogin(action);

        // The put is needed when the stats object was just created; for an existing entry it
        // stores the same object again.
        report.mDomainActivity.put(domainName, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("CreateAccount"))
    {

      // Account actions take the domain from the accountName entry of the action info, while
      // distribution list actions take it from name.
      String domainName = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("accountName"));
      if (domainName != null && !domainName.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domainName);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerAccountCreated(action);

        report.mDomainActivity.put(domainName, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("DeleteAccount"))
    {

      String domainName = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("accountName"));
      if (domainName != null && !domainName.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domainName);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerAccountDeleted(action);

        report.mDomainActivity.put(domainName, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("CreateDistributionList"))
    {

      String domainName = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("name"));
      if (domainName != null && !domainName.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domainName);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerDistributionListCreated(action);

        report.mDomainActivity.put(domainName, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("DeleteDistributionList"))
    {

      String domainName = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("name"));
      if (domainName != null && !domainName.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domainName);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerDistributionListDeleted(action);

        report.mDomainActivity.put(domainName, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("RenameAccountAlias"))
    {
      // Renames are credited to the domain of the old name.
      String domainName = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("oldName"));
      if (domainName != null && !domainName.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domainName);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerAccountRenamed(action);

        report.mDomainActivity.put(domainName, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("RenameDistributionList"))
    {
      String domainName = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("oldName"));
      if (domainName != null && !domainName.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domainName);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerDistributionListRenamed(action);

        report.mDomainActivity.put(domainName, domainActivity);
      }
    }

  }

  /**
   * Returns the admin log path, a slash, the month as four-digit year, underscore and two-digit
   * month, and .report, so each month has one report file; the result is null in test mode.
   */
  public String getReportPath(Date date)
  {
    if (mIsTesting)
    {
      return null;
    }
    String mStrDateFormat = "yyyy_MM";
    DateFormat df = new SimpleDateFormat(mStrDateFormat);
    return mAdminProperties.getAdminLogPath()+"/"+ df.format(date) +".report";
  }
}
