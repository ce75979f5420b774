/*
 * Handles an admin API call that produces the monthly admin activity report, either built at once
 * and returned in the response or queued as a background operation. handle resolves the report
 * month and then takes one of two private paths. createReportSynchronouslyAndEncodeToResponse
 * builds the complete report with a production quota data source and returns it as JSON or
 * formatted text. launchReportOperationAndReturn queues a ZxDoMonthlyReportOperation through the
 * OperationManager and returns its identifiers. The force and notify flags are used only by the
 * queued path, and the json flag only by the synchronous one.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.quotausage.QUDataSourceFactory;
import com.jalretia.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.admin.report.AdminReportFactory;
import com.jalretia.admin.report.AdminReportFormatter;
import com.jalretia.admin.report.AdminReportUpdater;
import com.jalretia.admin.report.ZxAdminActivityReport;
import com.jalretia.admin.report.ZxCreateReportResult;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidDateFormatError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.admin.ZxDoMonthlyReportOperation;
import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openzal.zal.Provisioning;

@Singleton
public class DoMonthlyReportHandler extends ZEPAPIHandler {
    private final Provisioning mProvisioning;
    private final ZxAdminActivityLogger mAdminActivityLogger;
    private final AdminProperties mAdminProperties;
    private final OperationManager mOperationManager;
    private final CoreProperties mCoreProperties;
    private final ConfigAccessor mConfigAccessor;

    @Inject
    public DoMonthlyReportHandler( Provisioning provisioning,
                                   ZxAdminActivityLogger adminActivityLogger,
                                   AdminProperties adminProperties,
                                   OperationManager operationManager,
                                   CoreProperties coreProperties,
                                   ConfigAccessor configAccessor )
    {
        mProvisioning = provisioning;
        mAdminActivityLogger = adminActivityLogger;
        mAdminProperties = adminProperties;
        mOperationManager = operationManager;
        mCoreProperties = coreProperties;
        mConfigAccessor = configAccessor;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        final String dateStr = context.getParameter( "month", null );
        final boolean force = context.getBoolean("force", false);
        final boolean sendEmailNotifications = context.getBoolean("notify", false);
        boolean waitAndShow = context.getBoolean("waitandshow", false);
        final boolean json = context.getBoolean( "json", false );

        //Get Report Month From Parameter
        Date date = DateUtils.previousMonth( new Date() );
        if ( dateStr != null )
        {
            if ( !dateStr.equals("previousMonth") )
            {
                // Parsing MM/yyyy yields the first day of that month at midnight in the default
                // time zone; the format is lenient, so an out-of-range month rolls over into
                // another year.
                DateFormat df = new SimpleDateFormat( "MM/yyyy" );
                try
                {
                    date = df.parse( dateStr );
                }
                catch( ParseException e )
                {
                    return encodeError(new InvalidDateFormatError(dateStr));
                }
            }
        }

        // A month equal to the current one always takes the synchronous path, even without
        // waitandshow, so such a request is never queued and force and notify are ignored.
        waitAndShow |= DateUtils.sameMonth( new Date(), date );

        if( waitAndShow )
        {
            createReportSynchronouslyAndEncodeToResponse(date, resp, json);
        }
        else
        {
            launchReportOperationAndReturn(date, context, force, sendEmailNotifications, resp);
        }
        return resp;
    }

    private void createReportSynchronouslyAndEncodeToResponse(Date date, ZEPAPIResponse resp, boolean json) {
        try {
            // Any exception while building or formatting the report is caught and encoded into
            // resp, so this method never throws and handle still returns resp.
            QUDataSourceFactory dataSourceFactory = new QUDataSourceFactory(QUDataSourceFactory.DataSourceType.PRODUCTION, date, mAdminProperties);
            AdminReportFactory adminReportFactory = new AdminReportFactory( mAdminProperties, mConfigAccessor );
            ZxCreateReportResult result =
                    adminReportFactory.createCompleteReport(
                            date, mAdminActivityLogger, new QuotaUsageDataHandler(dataSourceFactory, mProvisioning),
                            new AdminReportUpdater(), false);
            // Only the report part of the result is used; json selects the report's JSON object
            // under response, otherwise the formatted text goes under message.
            ZxAdminActivityReport report = result.mReport;
            if( json )
            {
                resp.json().put("response", report.toJSONOBject());
                resp.setOk();
            }
            else
            {
                resp.json()
                        .put("message", new AdminReportFormatter(report).buildReportText());
                resp.setOk();
            }
        } catch( Exception e ) {
            encodeException(resp, e);
        }
    }
    private void launchReportOperationAndReturn(
            Date date, ZEPAPIContext context, boolean force, boolean sendEmailNotifications,
            ZEPAPIResponse resp) throws ZxError
    {
        final ZxDoMonthlyReportOperation op = new ZxDoMonthlyReportOperation( mProvisioning,
                context.getAuthAccount(), context.getOrigin(), date, force, sendEmailNotifications,
                mAdminProperties, mAdminActivityLogger, mCoreProperties, mConfigAccessor );
        // The operation is wrapped in LegacyOperationProxy before queueing. The response carries
        // the inner operation's UUID, the current server and a ready-made monitor command built
        // from the same UUID, and it returns without waiting for the report.
        final Operation operation = new LegacyOperationProxy( op );
        mOperationManager.queueOperation( operation );
        JSONObject response = new JSONObject();
        response.put("operationId", op.getUUId().toString() );
        response.put("server", ZEConfig.getCurrentServer() );
        response.put("monitorCommand", "zxsuite admin monitor " + op.getUUId().toString() );
        resp.json().put("response", response);
        resp.setOk();
    }
}
