/*
 * Builds the admin-activity report for one month and mails it. The constructor picks the month,
 * defaulting to the previous one, and marks the run partial when that month is still running.
 * doOperation creates the report, can send each delegated admin a filtered copy and record who was
 * served, stores the report when it covers last month, and mails the full report to the configured
 * addresses. mReport and mNoLogsFound are set by doOperation and read afterwards by
 * createReportMessage and ntOperationCompleted.
 */
package com.jalretia.op.admin;

import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.admin.ZxDomainAdminPrivilege;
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
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxEmptyReportException;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.TextUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ZxDoMonthlyReportOperation extends ZxAdminOperation {
    public static final String OPERATION_NAME = "DoMonthlyReportOperation";

    private final Date mDate;
    private final boolean mForce;
    private final boolean mPartial;
    private final boolean mNotifyDelegatedAdmins;

    /**
     * Set only once doOperation has created the report; createReportMessage dereferences it, so it
     * must not run before a successful creation.
     */
    private ZxAdminActivityReport mReport;

    /**
     * Becomes true when creation throws ZxEmptyReportException; ntOperationCompleted then swaps
     * its report line for a "not generated" message.
     */
    private boolean mNoLogsFound = false;
    private final Provisioning mProvisioning;
    private final boolean mSendEmailNotifications;
    private final AdminProperties mAdminProperties;
    private final ZxAdminActivityLogger mAdminActivityLogger;
    private final CoreProperties mCoreProperties;
    private final ConfigAccessor mConfigAccessor;

    public ZxDoMonthlyReportOperation(Provisioning provisioning, Account requester, String origin, Date date, boolean force, boolean sendEmailNotifications, AdminProperties adminProperties, ZxAdminActivityLogger adminActivityLogger, CoreProperties coreProperties, ConfigAccessor configAccessor)
    {
        super(requester, origin, OPERATION_NAME, OPERATION_NAME, configAccessor);
        mProvisioning = provisioning;
        mAdminProperties = adminProperties;
        mAdminActivityLogger = adminActivityLogger;
        mCoreProperties = coreProperties;
        mConfigAccessor = configAccessor;

        // With no date, the report covers the month before now; e.g. a run in March covers
        // February.
        if(date == null) {
            mDate = DateUtils.previousMonth(new Date());
        }else{
            mDate = date;
        }
        mForce = force;
        // Partial means the chosen month is still the current one, so the report cannot yet hold
        // the whole month.
        mPartial = DateUtils.sameMonth(mDate,new Date());
        mSendEmailNotifications = sendEmailNotifications;
        mNotifyDelegatedAdmins = adminProperties.isSendReportsToDelegatedEnabled();
        setMustNotify(false);
    }

    @Override
    protected void doOperation() throws OperationBlockingError {
        // MM/yyyy is used in subjects and body text, and MM_yyyy in the attachment name
        // report_MM_yyyy.txt.
        DateFormat df1 = new SimpleDateFormat("MM/yyyy");
        DateFormat df2 = new SimpleDateFormat("MM_yyyy");

        AdminReportFactory adminReportFactory = new AdminReportFactory(mAdminProperties, mConfigAccessor);
        ZxCreateReportResult createReportResult;
        try {
            QUDataSourceFactory dataSourceFactory = new QUDataSourceFactory(QUDataSourceFactory.DataSourceType.PRODUCTION, mDate, mAdminProperties);
            // mForce is passed through so an existing report can be rebuilt; the result also says
            // whether a new report was created.
            createReportResult = adminReportFactory.createCompleteReport(mDate, mAdminActivityLogger, new QuotaUsageDataHandler(dataSourceFactory, mProvisioning), new AdminReportUpdater(), mForce);
            mReport = createReportResult.mReport;
        } catch (ZxEmptyReportException e) {
            mNoLogsFound = true;
            return;
        } catch (Exception e) {
            // Any other creation failure is logged with the operation id and rethrown as a
            // blocking error.
            ZELog.admin.err("Unable to complete operation " +this.getUUId()+". Error: "+e.getMessage());
            throw new OperationBlockingError(this,e);
        }
        // With notifications off, the run goes on only for a report that was newly created without
        // force; an existing report or a forced rebuild stops here. With notifications on, the run
        // always goes on to mailing.
        if (!mSendEmailNotifications && (!createReportResult.mReportCreated || mForce))
            return;

        EmailTransport transport = new EmailTransport(mProvisioning);
        try {
            String sourceAddress = mCoreProperties.getNotificationMailFrom();
            Account zimbraUser = mProvisioning.getZimbraUser();

            // Delegated admins are mailed only when the admin property for that is enabled.
            if (mNotifyDelegatedAdmins) {
                ZxDelegationSettings delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning);
                String subject; String text;
                if (mPartial) {
                    subject = "Partial report for month "+df1.format(mDate);
                    text  = "Partial report for month "+df1.format(mDate)+" in the attached file.";
                }else {
                    subject = "Report for month "+df1.format(mDate);
                    text  = "Report for month "+df1.format(mDate)+" in the attached file.";
                }

                for(ZxDomainAdminPrivilege row : delegationSettings.settingList) {
                    // Admins already recorded in the report are skipped, so a forced rerun mails
                    // only those not yet served.
                    if(!mReport.getNotifiedAdmins().contains(row.admin.getName())) {
                        try {
                            Account currentAdmin = row.admin;
                            // Each admin gets a filtered copy, which leaves mReport complete for
                            // the main recipients and for the next admin.
                            ZxAdminActivityReport reportCopy = adminReportFactory.copyReport(mReport);
                            AdminReportUpdater updater = new AdminReportUpdater();
                            updater.filterReportForDelegatedAdmin(reportCopy, delegationSettings, currentAdmin, mProvisioning);

                            MimeMessage mimeMessage = ZEUtils.createMimeMessage(sourceAddress, currentAdmin.getName(),text, subject, new AdminReportFormatter(reportCopy).buildReportText(), "text/plain", "report_" + df2.format(mDate) + ".txt");
                            transport.sendMessage(zimbraUser, new EmailMessage(mimeMessage));
                            // The name is recorded only after a successful send; a failure is
                            // logged and the loop moves on, so one bad recipient does not stop the
                            // others.
                            mReport.addNotifiedAdmin(currentAdmin.getName());
                        } catch (Exception e) {
                            ZELog.admin.err(Utils.exceptionToString(e));
                        }
                    }
                }
            }
            boolean oldReport = false;
            // oldReport holds only when the report month equals the month before now, so neither a
            // partial current-month report nor an older month is passed to sendReport.
            Date previousMonth = DateUtils.previousMonth(new Date());
            // The report is saved when it is for the month before now.
            if (DateUtils.sameMonth(mDate, previousMonth)) {
                oldReport = true;
            }

            if (oldReport) {
                adminReportFactory.sendReport(mDate, mReport);
            }
            Set<String> destinationAddresses = mCoreProperties.getNotificationEmailAddresses();
            // The main message goes to the configured notification addresses and lists the
            // delegated admins who were served.
            EmailMessage message = createReportMessage(sourceAddress, destinationAddresses);
            transport.sendMessage(zimbraUser, message);
        } catch (Exception e) {
            // Any failure in this block becomes a blocking error, including sending the main
            // message; per-admin failures were already absorbed inside the loop.
            throw new OperationBlockingError(this,e);
        }
    }

    /**
     * Builds the text in steps: a partial or full heading, then notes on serialization, served
     * delegated admins, unreachable servers and servers without logs. The formatted report is
     * attached as report_MM_yyyy.txt.
     */
    private EmailMessage createReportMessage(String from,Set<String> to) throws IOException, MessagingException {
        DateFormat df = new SimpleDateFormat("MM/yyyy");
        String text = "";
        String subject;
        if (mPartial) {
            subject = "Partial report for month "+df.format(mDate);
            text   += "Partial report ";
        }else {
            subject = "Report for month "+df.format(mDate);
            text   += "Report ";
        }
        text +=  "for month "+df.format(mDate)+" in the attached file.\n";

        // This check uses the report's own partial flag, while the heading above uses mPartial.
        if (mReport.isPartial()) {
            text += "The report has also been serialized in a file in the " + mAdminProperties.getAdminLogPath()+" directory.\n";
        }
        text += "The report's text can be generated again using the zxsuite admin getMonthlyReport command.\n";

        if (!mReport.getNotifiedAdmins().isEmpty()) {
            text += "The following delegated administrators have received reports filtered for their domains: "+mReport.getNotifiedAdmins()+"\n";
        }
        // Unreachable servers mean some actions were left out, so the text tells the admin how to
        // rebuild with force once those servers are back.
        if (!mReport.getMissingServerList().isEmpty()) {
            text += "\n** WARNING **\n";
            text += "Unable to retrieve data from the following servers while building the report: ";
            text += mReport.getMissingServerList().toString()+".\n";
            text += "Actions stored in those servers were not used to build this report.\n";
            text += "If you wish to update the report when those servers are running, run the ";
            text += "'zxsuite admin doMonthlyReport force true' command as the zimbra user\n";
            text += "If you wish to also notify remaining delegated admins run the command: ";
            text += "'zxsuite admin doMonthlyReport force true notify_admins true'\n";
        }
        if (!mReport.getEmptyServerList().isEmpty()) {
            text += "\n** No logs were found in the following servers: "+mReport.getEmptyServerList()+" **\n";
        }
        df = new SimpleDateFormat("MM_yyyy");
        MimeMessage mimeMessage = ZEUtils.createMimeMessage(from, to, text, subject, new AdminReportFormatter(mReport).buildReportText(), "text/plain", "report_" + df.format(mDate)+".txt");

        return new EmailMessage(mimeMessage);
    }

    @Override
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
    {
        String subject = getModuleName()+" Notification, " +getName()+" completed.";
        String text = "This is an automated notification from "+getModuleName()+" about "+getName()+".\n\n";
        text +=  "Operation " + getDescName() + " Completed.\n";

        DateFormat df = new SimpleDateFormat("MM/yyyy");
        // Produces "A report" or "A partial report" for the month.
        text +=  "A"+(mPartial ? " partial" : "")+" report for month "+df.format(mDate)+" has been generated\n";
        if(mNoLogsFound){
            // This replaces the text instead of appending to it, so the header and completion
            // lines above are dropped when no logs were found.
            text = "Report not generated. No logs found.\n";
        }
        text +=  "\n";
        text +=  "Operation Id: " + this.getUUId().toString() + "\n";
        text +=  "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        text +=  "\n";
        text +=  getOperationInfo();

        // Debug output adds the raw parameter map and context map.
        if (debugInfo) {
            text +=  "- debug info -\n";
            text +=  " -- parameters --\n";
            text +=  TextUtils.dumpMap(getParametersMap());
            text +=  " -- context --\n";
            text +=  TextUtils.dumpMap(getContext().getMap());
        }

        return new ZESimpleNotification(getNotificationGroup(),
                                        subject, text,
                                        SeverityLevel.INFORMATION,
                                        this.getUUId().toString(),
                                        this.additionalNotificationEmails());
    }

    @Override
    public OperationGroupSet getOperationGroups()
    {
        return new OperationGroupSet(OperationGroup.ADMIN, OperationGroup.REPORT);
    }
}
