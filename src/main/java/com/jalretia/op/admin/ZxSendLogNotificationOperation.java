/*
 * Exports admin activity log entries that match a set of search filters as a CSV file, then stores
 * it as a briefcase document and/or mails it as an attachment. The constructor captures the
 * filters and picks the briefcase account. doOperation queries the activity logger, writes the
 * temporary CSV into fileToAttach and then delivers it, collecting non-fatal failures in a local
 * error list and failed extra addresses in missingRecipients. createLogMessage reads fileToAttach
 * and unreachableServers, so it only works after the CSV step, and onClose deletes the file
 * afterwards. The notification builders reuse getParameterString, so the filters are described the
 * same way in every message.
 */
package com.jalretia.op.admin;

import com.jalretia.admin.FilterLogResult;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxLogSearchParameters;
import com.jalretia.core.CoreModule;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.UnableToCompleteOperationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxDocumentUtils;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class ZxSendLogNotificationOperation extends ZxAdminOperation
{
  /**
   * Each ${...,key} placeholder matches a key that feedback() puts into the feedback map, so
   * renaming a key means changing both places.
   */
  public static final String sProgressTemplate =
    " -- \n" +
    "Logs:               ${0,numLogs}\n" +
    "Logs read:          ${0,logsRead}\n" +
    "Files read:         ${0,filesRead}\n" +
    "Servers done/total: ${0,serversDone}/${??,totServers}\n";

  public static final String OPERATION_NAME = "LogNotification";

  private final MailboxManager   mMailboxManager;
  private final boolean          timeOrderDescending;
  private final Provisioning     mProvisioning;
  /**
   * Not final because the constructor assigns it inside a try/catch. It is null when the
   * notification account lookup fails, and the briefcase upload then fails and is reported through
   * the error list.
   */
  private       Account          briefcaseAccount;
  private final Account          requester;
  private final String           admin;
  private final String           actionName;
  private final Calendar         calStart;
  private final Calendar         calEnd;
  private final String           fromIP;
  private final String           outcome;
  private final int              maxResultSize;
  private final boolean          showAuths;
  private final boolean          briefcase;
  private final boolean          attachment;
  /**
   * Iterated without a null check whenever attachment is true and a sender account is found, so it
   * must be non-null in that case. Empty entries are skipped.
   */
  private final String[]         additionalNotifications;
  /**
   * Extra addresses whose separate send failed; ntOperationCompleted lists them in its
   * notification text.
   */
  List<String> missingRecipients = new ArrayList<String>();

  /**
   * Null until doOperation has fully written the CSV; onClose deletes it.
   */
  private File fileToAttach = null;
  /**
   * Copied from the log query result and mentioned in the mail body, so readers know the CSV lacks
   * logs from those servers.
   */
  private List<String> unreachableServers = new ArrayList<String>();
  private final ZxAdminActivityLogger mAdminActivityLogger;

  public ZxSendLogNotificationOperation( MailboxManager mailboxManager,
                                         String origin,
                                         Account requester,
                                         String admin,
                                         String actionName,
                                         Calendar calStart,
                                         Calendar calEnd,
                                         String fromIP,
                                         String outcome,
                                         int maxResultSize,
                                         boolean showAuths,
                                         boolean timeOrderDescending,
                                         boolean briefcase,
                                         boolean attachment,
                                         String[] additionalNotifications,
                                         Provisioning provisioning,
                                         ZxAdminActivityLogger adminActivityLogger,
                                         ConfigAccessor configAccessor )
  {
    super( requester, origin, OPERATION_NAME, "LogNotification", configAccessor );
    mMailboxManager = mailboxManager;
    this.timeOrderDescending = timeOrderDescending;
    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    // With no requester, or a requester whose id equals this fixed account id, the CSV goes to the
    // notification-mail account's briefcase. Any other requester gets it in their own briefcase.
    if (requester == null || requester.getId().equals( "e0fafd89-1360-11d9-8661-000a95d98ef2" ))
    {
      try
      {
        briefcaseAccount = mProvisioning.getAccountByName( CoreModule.getInstance().getNotificationMail() );
      }
      catch( ZimbraException e )
      {
        briefcaseAccount = null;
      }
    }
    else
    {
      briefcaseAccount = requester;
    }

    this.requester = requester;
    this.admin = admin;
    this.actionName = actionName;
    this.calStart = calStart;
    this.calEnd = calEnd;
    this.fromIP = fromIP;
    this.outcome = outcome;
    this.maxResultSize = maxResultSize;
    this.showAuths = showAuths;
    this.briefcase = briefcase;
    this.attachment = attachment;
    this.additionalNotifications = additionalNotifications;
    setMustNotify(true);
  }

  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  protected void doOperation() throws OperationBlockingError
  {
    List<String> errors = new ArrayList<>();

    FilterLogResult result;

    ZxAdminActivityLogger logger = mAdminActivityLogger;
    // The first filter is null for a missing or admin requester and the requester's own name
    // otherwise, so a non-admin's search is keyed to that non-admin.
    ZxLogSearchParameters sp = new ZxLogSearchParameters(requester == null || requester.isIsAdminAccount() ?  null : requester.getName(),
                                                         admin,
                                                         actionName,
                                                         calStart,
                                                         calEnd,
                                                         fromIP,
                                                         outcome,
                                                         maxResultSize,
                                                         showAuths
    );
    try
    {
      // Only the row order of the CSV depends on this flag; the same search parameters are used
      // either way.
      if (timeOrderDescending)
      {
        result = logger.filterActionsNewestToLast( getContext(), sp );
      }
      else
      {
        result = logger.filterActions( getContext(), sp );
      }
      unreachableServers.addAll( result.unreachableServers );
    }
    catch( IOException e )
    {
      // A failed query is blocking: nothing has been written or sent yet, so the operation stops
      // here.
      ZELog.admin.err("Unable to complete operation "+getUUId()+". Error: "+e.getMessage());
      throw new OperationBlockingError( this, e );
    }

    DateFormat df = DateUtils.createDateFormat();

    //create temp csv file
    BufferedWriter bw = null;
    try
    {
      // createTempFile gives a unique name with the prefix "logs" and the suffix ".csv", so
      // concurrent runs do not overwrite each other.
      File file = File.createTempFile( "logs", ".csv", new File( "/tmp/" ) );
      bw = new BufferedWriter( new FileWriter( file ) );

      // Six columns. INFO is always quoted and holds every key:value pair followed by "|", so an
      // entry {user:a, id:3} becomes "user:a|id:3|" in the map's key order. An empty map gives "".
      bw.write( "ADMIN,ACTION,DATE,CLIENT_IP,SUCCESS,INFO\n" );

      for( ZxAdminAction action : result.adminActionList )
      {

        bw.write( action.mAdmin + "," +
                  action.mAction + "," +
                  df.format( new Date( action.mTimeStamp ) ) + "," +
                  action.clientIP + "," +
                  action.mOutcome + "," +
                  "\""
        );

        if( !action.mActionInfo.isEmpty() )
        {
          for( String key : action.mActionInfo.keySet() )
          {
            bw.write( key + ":" + action.mActionInfo.get( key ) + "|" );
          }
        }
        bw.write( "\"\n" );
      }
      // Closed before fileToAttach is published so that later readers see flushed content. The
      // finally block closes it again for the error path, where the quiet close tolerates the
      // repeat.
      IOUtils.closeQuietly(bw);
      // Set only after a complete write, so a failed write leaves fileToAttach null.
      fileToAttach = file;
    }
    catch( IOException e )
    {
      ZELog.admin.err("Unable to complete operation "+getUUId()+". Error: "+e.getMessage());
      throw new OperationBlockingError( this, e );
    }
    finally
    {
      IOUtils.closeQuietly( bw );
    }

    //GET BRIEFCASE AND PUT IN IT THE FILE

    if( briefcase )
    {
      BufferedInputStream bin = null;
      try
      {


        Mailbox mailbox = mMailboxManager.getMailboxByAccount( briefcaseAccount );
        bin = new BufferedInputStream( new FileInputStream(fileToAttach ));
        // The time part uses underscores instead of colons, giving file names like "logs requested
        // on <weekday> <day> <month> <year> at 14_05_09.csv".
        DateFormat dateFormat = new SimpleDateFormat( "E d MMM yyyy 'at' HH_mm_ss" );

        String fileNameOnBriefcase;

        fileNameOnBriefcase = "logs requested on ";

        fileNameOnBriefcase = fileNameOnBriefcase + dateFormat.format( new Date() );

        fileNameOnBriefcase = fileNameOnBriefcase + ".csv";

        ParsedDocument pd = ZxDocumentUtils.createParsedDocument(
            bin,
            fileNameOnBriefcase,
            "text/csv",
            System.currentTimeMillis(),
            briefcaseAccount.getName(),
            "ZxAdmin monthly report"
        );
        // Uploads into briefcaseAccount's own mailbox under an operation context built for that
        // account.
        ZxDocumentUtils.uploadDocumentToMailbox( mailbox, new OperationContext( briefcaseAccount,   true ), 16, pd, 0 );
      }
      catch( Exception e )
      {
        errors.add( "Unable to upload csv file to briefcase. Error: " + e.getMessage() );

      }
      finally
      {
        // Closes the input stream whether or not the upload succeeded, so the temp file is not
        // held open.
        IOUtils.closeQuietly( bin );

      }
    }
    EmailTransport transport = new EmailTransport( mProvisioning );
    Account zimbraUser;
    try
    {
      // This account is the sender of every log mail. If the lookup fails, no mail is sent and no
      // error is recorded.
      zimbraUser = mProvisioning.getZimbraUser();
    }
    catch( ZimbraException e )
    {
      zimbraUser = null;
    }

    if( attachment && zimbraUser != null )
    {
      String to = CoreModule.getInstance().getNotificationMail();
      try
      {
        // The first copy goes to the notification address. A failure is reported with the cause's
        // message when the exception wraps one.
        EmailMessage message = createLogMessage( to );
        transport.sendMessage( zimbraUser, message );
      }
      catch( Exception e )
      {
        Throwable cause = e.getCause();
        errors.add( "Unable to send csv as email attachment. Error: " + (cause != null ? cause.getMessage(): e.getMessage()) );
      }

      // Each extra address gets its own message, built for the notification address and then given
      // that address as its TO recipient. A failure, including an address that InternetAddress
      // rejects as malformed, only adds the address to missingRecipients and does not fail the
      // operation.
      for( String email : additionalNotifications )
      {
        if( !email.isEmpty() )
        {
          try
          {
            EmailMessage message = createLogMessage( to );
            message.setRecipient( Message.RecipientType.TO, new InternetAddress( email ) );
            transport.sendMessage( zimbraUser, message );
          }
          catch( Exception e )
          {
            missingRecipients.add( email );
          }
        }
      }
    }
    // Thrown only after all deliveries have been attempted, so one failed channel does not block
    // the others. The CSV remains until onClose runs.
    if( !errors.isEmpty() )
    {
      throw new UnableToCompleteOperationError( this, errors );
    }
  }

  /**
   * Deletes the temporary CSV if one was written. The delete result is ignored.
   */
  public void onClose()
  {
    if( fileToAttach != null )
    {
      fileToAttach.delete();
    }
  }

  /**
   * Copies the five progress counters from the operation context under the keys that
   * sProgressTemplate expects.
   */
  @Override
  public void feedback()
  {

    HashMap<String,Object> feedback = new HashMap<>();

    feedback.put( "numLogs",        getContext().getAttr( "numLogs" ) );
    feedback.put( "logsRead",       getContext().getAttr( "logsRead" ) );
    feedback.put( "filesRead",      getContext().getAttr( "filesRead" ) );
    feedback.put( "serversDone",    getContext().getAttr( "serversDone" ) );
    feedback.put( "totServers",     getContext().getAttr( "totServers" ) );

    setFeedback(  feedback );
  }

  @Override
  public Notification ntOperationStarted(boolean debugInfo)
  {
    // Returning null means no start notification is built for this operation.
    return null;
  }

  /**
   * Informational notice that lists any extra recipients the mail did not reach, using the List
   * string form, for example [a@x, b@y], followed by the operation id, host, info and filters.
   */
  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";

    text = text + "Operation " + getDescName() + " Completed.\n";

    if (!missingRecipients.isEmpty())
    {
      text += "Could not send email to the following recipients: "+missingRecipients;
    }

    text = text + "\n";

    text = text + "Operation Id: " + getUUId().toString() + "\n";

    text = text + "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text = text + "\n";

    text = text + getOperationInfo();

    text = text + getParameterString();

    if (debugInfo)
    {
      text = text + "- debug info -\n";
      text = text + " -- parameters --\n";
      text = text + TextUtils.dumpMap(getParametersMap());
      text = text + " -- context --\n";
      text = text + TextUtils.dumpMap(getContext().getMap());
    }

    return
            new ZESimpleNotification( getNotificationGroup(), subject, text, SeverityLevel.INFORMATION, getUUId().toString(), additionalNotificationEmails() );
  }

  /**
   * Warning-level notice that includes the stop reason, the operation info, the filters and the
   * last progress feedback.
   */
  @Override
  public Notification ntOperationInterrupted(boolean debuginfo, OperationStoppedError ex )
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " interrupted.";

    StringBuilder sb = new StringBuilder();

    sb.append( "This is an automated notification from " ).append( getModuleName() ).append( " about " ).append( getDescName() ).append( ".\n" );
    sb.append( "\n" );

    sb.append( "Operation " ).append( getDescName() ).append( " was Interrupted: " ).append( ex.toString() ).append( "\n" );
    sb.append( "\n" );

    sb.append( "Operation Id: " ).append( getUUId().toString() ).append( "\n" );

    sb.append( "Operation Host: " ).append( ZEConfig.getCurrentServer() ).append( "\n" );
    sb.append( "\n" );

    sb.append( getOperationInfo() );

    sb.append( getParameterString() );

    if( debuginfo )
    {
      sb.append( "- debug info -\n" );
      sb.append( " -- parameters --\n" );
      sb.append( TextUtils.dumpMap( getParametersMap() ) );
      sb.append( " -- context --\n" );
      sb.append( TextUtils.dumpMap( getContext().getMap() ) );
    }

    sb.append( getLastFeedbackInfo() );

    return
        new ZESimpleNotification( getNotificationGroup(), subject, sb.toString(), SeverityLevel.WARNING, getUUId().toString(), additionalNotificationEmails() );
  }

  /**
   * For a ZxError only its message is shown; any other throwable is rendered by
   * Utils.exceptionToString. The notice has ERROR severity.
   */
  @Override
  public Notification ntOperationException(boolean debuginfo, Throwable ex)
  {
    String ex_text;
    if( ex instanceof ZxError )
    {
      ex_text = ex.getMessage();
    }
    else
    {
      ex_text = Utils.exceptionToString( ex );
    }

    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " failed.";

    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";

    text = text + "Operation " + getDescName() + " failed.\n";
    text = text + "\n";
    text = text + "Operation Id: " + getUUId().toString() + "\n";

    text = text + "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text = text + "\n";

    text = text + getOperationInfo();

    text = text + getParameterString();

    text = text + "- exception -\n" + ex_text + "\n";

    if (debuginfo)
    {
      text = text + "- debug info -\n";
      text = text + " -- parameters --\n";
      text = text + TextUtils.dumpMap(getParametersMap());
      text = text + " -- context --\n";
      text = text + TextUtils.dumpMap(getContext().getMap());
    }

    text = text + getLastFeedbackInfo();

    return
            new ZESimpleNotification( getNotificationGroup(), subject, text, SeverityLevel.ERROR, getUUId().toString(), additionalNotificationEmails() );
  }

  /**
   * Places this operation in both the ADMIN and the LOG operation groups.
   */
  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(
                                  OperationGroup.ADMIN,
                                  OperationGroup.LOG
                                );
  }

  /**
   * Builds a readable summary of the filters, showing unset filters as "Any" or "Not Specified".
   * For outcome, null or "All" gives Any, "true" gives Success, and any other string, for example
   * "false" or "yes", gives Failure.
   */
  private String getParameterString()
  {
    // Day number, short weekday, full month name and year, for example "03 Mon June" followed by
    // the year.
    DateFormat df = new SimpleDateFormat( "dd EEE MMMM yyyy" );
    String text = "";
    text +=  "Search parameters:\n";
    text +=  "Admin: "+(admin!=null?admin:"Any")+"\n";
    text +=  "Action: "+(actionName!=null?actionName:"Any")+"\n";
    text +=  "Start date: " + (calStart != null ? df.format( calStart.getTime() ) : "Not Specified") + "\n";
    text +=  "End date: " + (calEnd != null ? df.format( calEnd.getTime() ) : "Not Specified") + "\n";
    text +=  "Client IP: " + (fromIP != null ? fromIP : "Any") + "\n";

    String o;
    if( outcome==null || outcome.equals( "All" ) )
    {
      o="Any";
    }
    else
    {
      if( outcome.equals( "true" ) )
      {
        o="Success";
      }
      else
      {
        o="Failure";
      }
    }
    text +=  "Outcome: "+ o +"\n";
    return text;
  }

  /**
   * Requires fileToAttach to be set already. The body lists the filters, then two newlines, then
   * the unreachable-servers note when there is one. The attachment is always named logs.csv,
   * whatever the temp file's name.
   */
  private EmailMessage createLogMessage( String to ) throws IOException, MessagingException
  {
    String text = "";

    String unreachableServersString = "";
    if( !unreachableServers.isEmpty() )
    {
      unreachableServersString += "\nThe attached log file does not contain logs from the following servers, which were unreachable: "+unreachableServers;
    }

    text = text + "Logs in the attached file.\n\n";

    text = text + getParameterString();

    MimeMessage mMimeMessage = ZEUtils.createMimeMessage(
        CoreModule.getInstance().getNotificationMailFrom(),
        to,
        text + "\n\n" + unreachableServersString,
        "Requested " + ModuleName.ADMIN.getCommercialName() + " logs",
        fileToAttach,
        "text/csv",
        "logs.csv"
    );
    return new EmailMessage( mMimeMessage );
  }

}
