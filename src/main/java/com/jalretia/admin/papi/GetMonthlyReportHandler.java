/*
 * Serves an admin API request for a monthly activity report. handle reads the month and the flags,
 * and getReportMonth turns the month into a Date. createAndEncodeReportToResponse then either
 * builds a fresh report (buildNewReport) or loads a saved one (readExistingReport). Both paths
 * narrow the report for callers whose account is not a global admin, then put either the report's
 * JSON or its formatted text under "message" in the response object that handle returns. A month
 * that cannot be parsed gives an invalid-date error, and any throwable raised while producing the
 * report is encoded as an exception response instead of propagating.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.quotausage.QUDataSourceFactory;
import com.jalretia.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.admin.report.AdminReportFactory;
import com.jalretia.admin.report.AdminReportFormatter;
import com.jalretia.admin.report.AdminReportUpdater;
import com.jalretia.admin.report.ZxAdminActivityReport;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidDateFormatError;
import com.jalretia.lib.Error.ReportNotFoundError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetMonthlyReportHandler extends ZEPAPIHandler
{
  private final Provisioning         mProvisioning;
  private final ZxAdminActivityLogger mAdminActivityLogger;
  private final AdminProperties      mAdminProperties;
  private final ConfigAccessor       mConfigAccessor;

  @Inject
  public GetMonthlyReportHandler(
    Provisioning provisioning,
    ZxAdminActivityLogger adminActivityLogger,
    AdminProperties adminProperties,
    ConfigAccessor configAccessor
  )
  {
    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    mAdminProperties = adminProperties;
    mConfigAccessor = configAccessor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // "month" is optional; when it is absent, getReportMonth falls back to the previous month.
    String dateStr = context.getParameter("month", null);
    // "local" selects building the report now instead of reading the stored file, and "json"
    // selects the JSON form over plain text.
    boolean local = context.getBoolean("local", false);
    boolean json = context.getBoolean("json", false);
    Account authAccount = context.getAuthAccount();
    if (authAccount == null )
      return encodeError(resp, new UnableToFindAccountError(authAccount));
    Date date;
    try
    {
      // Only ParseException is caught here, and it can only come from the MM/yyyy parse.
      date = getReportMonth(dateStr);
    }
    catch (ParseException e)
    {
      return encodeError(resp, new InvalidDateFormatError(dateStr));
    }
    try
    {
      // Catching Throwable means that failures in report building, file reading or filtering all
      // reach the caller as an encoded exception instead of escaping the handler.
      createAndEncodeReportToResponse(resp, date, local, json, authAccount);
    }
    catch (Throwable e)
    {
      return encodeException(resp, e);
    }
    return resp;
  }

  private void createAndEncodeReportToResponse(
    ZEPAPIResponse resp,
    Date date,
    boolean local,
    boolean json,
    Account authAccount) throws Throwable
  {
    if (local)
    {
      buildNewReport(date, authAccount, resp, json);
    }
    else
    {
      readExistingReport(date, authAccount, resp, json);
    }
  }

  private void buildNewReport(Date date, Account authAccount, ZEPAPIResponse resp, boolean json)
    throws Throwable
  {
    // Delegation settings are read on every call but are used only when the caller is not a global
    // admin.
    ZxDelegationSettings  delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning);
    // The data source is tied to the requested month and to the production source type.
    QUDataSourceFactory dataSourceFactory = new QUDataSourceFactory(QUDataSourceFactory.DataSourceType.PRODUCTION,date, mAdminProperties);
    AdminReportUpdater updater = new AdminReportUpdater();
    ZxAdminActivityReport report = new AdminReportFactory(mAdminProperties, mConfigAccessor)
       .buildReport(date, new QuotaUsageDataHandler(dataSourceFactory, mProvisioning), mAdminActivityLogger, updater);
    // Callers that are not global admins see only the part of the report that their delegation
    // settings cover.
    if (!authAccount.isIsAdminAccount() )
      updater.filterReportForDelegatedAdmin(report, delegationSettings, authAccount, mProvisioning);
    if (json)
    {
      resp.json().put("message", report.toJSONOBject());
    }
    else
    {
      resp.json().put("message", new AdminReportFormatter(report).buildReportText());
    }
    resp.setOk();
  }

  private void readExistingReport(Date date, Account authAccount, ZEPAPIResponse resp, boolean json)
          throws ZimbraException, IOException, JSONException
  {
    AdminReportFactory adminReportFactory = new AdminReportFactory(mAdminProperties, mConfigAccessor);
    ZxDelegationSettings  delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning);
    // The file path is derived from the month, so each month maps to one stored report; if no file
    // exists for that month, the caller gets ReportNotFoundError.
    File file = new File(adminReportFactory.getReportPath(date));
    if (file.exists())
    {
      ZxAdminActivityReport report = adminReportFactory.fromJSONFile(file);
      if (!authAccount.isIsAdminAccount() )
      {
          AdminReportUpdater updater = new AdminReportUpdater();
          updater.filterReportForDelegatedAdmin(report, delegationSettings, authAccount, mProvisioning);
      }
      if (json)
      {
        resp.json().put("message", report.toJSONOBject());
      }
      else
      {
        resp.json().put("message", new AdminReportFormatter(report).buildReportText());
      }
      resp.setOk();
    }
    else
    {
      encodeError(resp, new ReportNotFoundError());
    }
  }

  /**
   * With no input, returns the month before now as computed by DateUtils; otherwise parses the
   * string with pattern MM/yyyy, which gives the first day of that month at midnight in the JVM
   * default time zone.
   */
  private Date getReportMonth(String dateStr)
    throws ParseException
  {
    Date date;
    if (dateStr == null)
    {
      date = DateUtils.previousMonth(new Date());
    }
    else
    {
      // A new formatter per call keeps the non-thread-safe SimpleDateFormat out of shared state.
      // It is lenient by default, so a month of 13 rolls over into January of the next year
      // instead of failing. Text after the year is ignored, and ParseException is thrown only when
      // the start of the string does not match.
      DateFormat df = new SimpleDateFormat("MM/yyyy");
      date = df.parse(dateStr);
    }
    return date;
  }

  /**
   * Delegated admins may call this handler; both report paths narrow what they see.
   */
  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return true;
  }
}
