/*
 * Records admin actions in monthly local files and searches them, merging in matching entries
 * returned by other servers. addAction appends each action as a length-prefixed JSON string to the
 * file named after the current month. It tracks whether the last write failed, so admins get one
 * notice when logging stops and one when it resumes. The search paths turn a time interval into
 * month files, read them in name order, and keep entries that pass paramsSatisfied, stopping early
 * at a result or line limit. The multi-server variants run the local scan first, which may fill in
 * null time bounds on the shared search parameters, then send the same filter as a JSON request to
 * the other servers and sort the merged list by timestamp.
 */
package com.jalretia.admin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.AdminActionListDecoder;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.report.ZxAdminActivityReport;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnableToReadLocalLogFilesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

/**
 * Guice keeps a single instance per injector, so the write-failure flag below is shared by every
 * caller that logs through it.
 */
@Singleton
public class ZxAdminActivityLogger
{

    /**
     * Starts true so the first failed write sends a notification; it flips on each change between
     * success and failure, so notices go out only on those changes and not on every write.
     */
    private boolean mLastWriteSuccessful = true;
  /**
   * Log files are named by year and month only, so every action of one calendar month is appended
   * to the same base file.
   */
  private static final String mStrDateFormat = "yyyy_MM";
  private final ObjectWriter mJSONActionWriter;
  private final ObjectReader mJSONActionReader;
  private final Provisioning mProvisioning;
  private final AdminProperties mAdminProperties;
  private final ZEClientHelper mClientHelper;
  private final ConfigAccessor mConfigAccessor;
  private final ZENotifier mZeNotifier;

  @Inject
  private ZxAdminActivityLogger(Provisioning provisioning,
                                AdminProperties adminProperties,
                                ZEClientHelper clientHelper,
                                ConfigAccessor configAccessor,
                                ZENotifier zeNotifier)
  {
    mProvisioning = provisioning;
    mAdminProperties = adminProperties;
    mClientHelper = clientHelper;
    mConfigAccessor = configAccessor;
    mZeNotifier = zeNotifier;

    // The reader is bound to ZxAdminAction, so readValue on a stored entry yields that type
    // directly; the writer serializes whatever action object it is given.
    mJSONActionReader = new ObjectMapper().reader(ZxAdminAction.class);
    mJSONActionWriter = new ObjectMapper().writer();
  }

  public void addAction(ZxAdminAction action) {
      FileOutputStream fos = null;
      DataOutputStream dos = null;
    try {
      // The target file is recomputed on every call, so a new month starts a new file without any
      // rollover step.
      File logFile = getCurrentLogFile();

        File dir = logFile.getParentFile();
        // Creating the directory here lets logging start with no log directory yet; a failed
        // mkdirs becomes an IOException, so it takes the same notification path as a failed write.
        if(dir != null && !dir.exists()) {
            if(!dir.mkdirs()) {
                throw new IOException("Unable to create directory " + dir.getAbsolutePath());
            }
        }

        // Append mode keeps the entries already written this month.
        fos = new FileOutputStream(logFile, true);
        dos = new DataOutputStream(fos);
        String jsonStr = mJSONActionWriter.writeValueAsString(action);
        // writeUTF prefixes the string with its two-byte encoded length, the framing readUTF
        // relies on in the search methods; a JSON string whose modified UTF-8 form exceeds 65535
        // bytes throws UTFDataFormatException, an IOException, and is handled as a failed write.
        dos.writeUTF(jsonStr);

        // Only the first success after a failure sends the resumed notice.
        if(!mLastWriteSuccessful) {
            mLastWriteSuccessful = true;
            sendSuccessNotification();
        }
    }catch(IOException e) {
        /* Send notification only when there was a success before, so we don't flood the admins */
        if(mLastWriteSuccessful) {
            mLastWriteSuccessful = false;
            sendFailureNotification(e);
        }
    }finally{
        // The wrapper is closed first so its data reaches the file stream; closeQuietly ignores
        // the streams still null when an earlier step threw.
        IOUtils.closeQuietly(dos);
        IOUtils.closeQuietly(fos);
    }
  }

  /**
   * Searches the whole month containing the given date, but only on the servers the partial report
   * lists as missing; read errors are rethrown as UnableToReadLocalLogFilesError with the
   * IOException as cause.
   */
  public FilterLogResult getActionList(Date month, ZxAdminActivityReport partialReport) throws ZxError {
    ZxPair<Calendar,Calendar> pair = DateUtils.monthInterval(month);
    Calendar start = pair.first();
    Calendar end = pair.second();
    // Only the month bounds filter entries here: no admin, action, IP or outcome filter, no
    // practical result limit, and auth entries included.
    ZxLogSearchParameters sp = new ZxLogSearchParameters(null, null, null, start, end, null, null, Integer.MAX_VALUE, true);
    FilterLogResult result;
    try {
      result = filterActions(sp, partialReport);
    } catch (IOException ex) {
      ZxError newEx = new UnableToReadLocalLogFilesError();
      newEx.initCause(ex);
      throw newEx;
    }
    return result;
  }

  /**
   * Same month-wide search as above, but across every configured server; with sp as the second
   * argument, the call resolves to the public overload that takes an operation context, and the
   * null context means no progress is reported.
   */
  public FilterLogResult getActionList(Date month) throws ZxError {
    ZxPair<Calendar,Calendar> pair = DateUtils.monthInterval(month);
    Calendar start = pair.first();
    Calendar end = pair.second();
    ZxLogSearchParameters sp = new ZxLogSearchParameters(null, null, null, start, end, null, null, Integer.MAX_VALUE, true);
    FilterLogResult result;

    try {
      result = filterActions(null, sp);
    } catch (IOException ex) {
      ZxError newEx = new UnableToReadLocalLogFilesError();
      newEx.initCause(ex);
      throw newEx;
    }
    return result;
  }


  /**
   * Queries each host except this server with the prepared request and merges its actions and
   * counters into result; a failing host is recorded as unreachable and never ends the loop.
   */
  private void sendRequests(ZELegacyOperationContext context, JSONObject request, FilterLogResult result, Collection<String> serverList)
  {
    boolean multiserver = false;
    for(String host : serverList)
    {
      ZELinkStream stream = null;
      try
      {
        // This server's entries are already in result, so asking it again would duplicate them;
        // the continue also skips the serversDone increment below, because the caller counts this
        // server itself.
        if(mConfigAccessor.getCurrentServer().equals(host))
        {
          continue;
        }

        // Set before the request, so even a host that then fails triggers the final sort.
        multiserver = true;

        stream = mClientHelper.sendRequestTo(request, host);
        // Any exception from here on, even after this host's actions were merged, lands in the
        // catch and marks the host unreachable.
        JSONObject requestResponse = stream.getJSON().getJSONObject("result");

        JSONArray actionJSONArray = requestResponse.getJSONArray("actions");
        List<ZxAdminAction> serverActions = new AdminActionListDecoder(actionJSONArray).decode();

        result.adminActionList.addAll(serverActions);
        // Counters add up across servers, while allLogsRead stays true only if the local scan and
        // every answering server read all their logs.
        result.logsRead += requestResponse.getInt("logsRead");
        result.filesRead += requestResponse.getInt("filesRead");
        result.allLogsRead = result.allLogsRead && requestResponse.getBoolean("allLogsRead");

        // A host that answered with no actions goes into emptyServers; one that threw goes into
        // unreachableServers instead.
        if(serverActions.isEmpty())
        {
          result.emptyServers.add(host);
        }


        // Progress attributes are overwritten with running totals after each host, so a caller
        // polling the context sees the merged counts grow.
        if(context!=null)
        {
          context.setAttr("numLogs",result.adminActionList.size());
          context.setAttr("logsRead",result.logsRead);
          context.setAttr("filesRead",result.filesRead);
        }
      }
      catch(Exception ex)
      {
        result.unreachableServers.add(host);
      }
      finally
      {
        if(stream!=null)
        {
          // Closed in finally so the link stream is released for failing hosts as well.
          stream.close();
        }
      }

      if(context!=null)
      {
        // Counted for unreachable hosts too, so serversDone still advances past every other host.
        context.inc("serversDone");
      }
    }

    //----------------------
    // Sort
    //----------------------
    if(multiserver)
    {
      // Remote lists are appended after the local entries, so the merged list is re-sorted oldest
      // first by timestamp; when no other host was contacted, the order from the local file scan
      // is left as it is.
      Collections.sort(result.adminActionList, new Comparator<ZxAdminAction>()
      {
        @Override
        public int compare(ZxAdminAction action, ZxAdminAction action2)
        {
          return Long.valueOf(action.mTimeStamp).compareTo(action2.mTimeStamp);
        }
      });
    }
  }

  /**
   * Builds the request naming module ZxAdmin and action filterActions with the same filter fields;
   * calendars travel as epoch milliseconds, or null when unset.
   */
  private JSONObject prepareRequest(ZxLogSearchParameters searchParameters)
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "filterActions");
    request.put("requester", searchParameters.requester);
    request.put("admin", searchParameters.admin);
    request.put("actionName", searchParameters.actionName);
    request.put("calStart", searchParameters.calStart==null ? null : searchParameters.calStart.getTimeInMillis());
    request.put("calEnd", searchParameters.calEnd==null ? null : searchParameters.calEnd.getTimeInMillis());
    request.put("fromIP", searchParameters.fromIP);
    request.put("outcome", searchParameters.outcome);
    request.put("maxResultSize", searchParameters.maxResultSize);
    request.put("showAuths", searchParameters.showAuths);
    request.put("zxlink",true);
    return request;
  }

  /**
   * Runs the local scan only when this server is in the report's missing list, otherwise starts
   * from an empty result, then queries the missing servers; sendRequests skips this server's own
   * entry by comparing names with the config accessor.
   */
  private FilterLogResult filterActions(ZxLogSearchParameters searchParameters, ZxAdminActivityReport partialReport) throws IOException {
    Collection<String> missingServers = partialReport.getMissingServerList();
    FilterLogResult result = null;
    if(missingServers.contains(ZEConfig.getCurrentServer())) {
      result = filterActionsLocal(null, searchParameters);
    } else {
      result = new FilterLogResult();
    }

    JSONObject request = prepareRequest(searchParameters);

    sendRequests(null, request, result, missingServers);

    return result;
  }

  /**
   * Scans local logs before building the request, because filterActionsLocal fills null start or
   * end bounds on searchParameters from the local log directory, and the remote servers then
   * receive those filled bounds.
   */
  public FilterLogResult filterActions(ZELegacyOperationContext context, ZxLogSearchParameters searchParameters) throws IOException {
    FilterLogResult result = filterActionsLocal(context, searchParameters);

    if(context!=null)
    {
      // Counts the local server as done before the remote loop starts.
      context.inc("serversDone");
    }

    String[] serverList = mConfigAccessor.getServerList();
    if(context!=null)
    {
      context.setAttr("totServers", serverList.length);
    }

    JSONObject request = prepareRequest(searchParameters);

    sendRequests(context, request, result, Arrays.asList(serverList));

    return result;
  }

  /**
   * Reads every log file of each month in the interval, months in order and files by name, and
   * keeps entries that decode and pass paramsSatisfied. It returns early when more than
   * maxResultSize entries match or more than the configured number of lines have been read.
   * searchParameters is changed in place when a bound is null.
   */
  public FilterLogResult filterActionsLocal(ZELegacyOperationContext context, ZxLogSearchParameters searchParameters) throws IOException
  {
    /* Maximum no. of log lines to read */
    int maxLogs = mAdminProperties.getMaxLogLinesReadable();

    /* Check start time */
    if(searchParameters.calStart == null) {
      // A null bound is widened to the earliest or latest month with a parseable log file name;
      // with an empty or unreadable log directory both stay null, and the empty result below is
      // returned.
      searchParameters.calStart = getFirstAvailableLogMonth();
    }

    /* Check end time */
    if(searchParameters.calEnd == null) {
      searchParameters.calEnd = getLastAvailableLogMonth();
    }

    /* Both bounds are needed */
    if(searchParameters.calStart == null || searchParameters.calEnd == null) {
      return new FilterLogResult();
    }

    /* Convert to millis */
    long start = searchParameters.calStart.getTimeInMillis();
    long end   = searchParameters.calEnd.getTimeInMillis();

        // filesRead counts only files read to their end.
        int logsRead = 0;
        int filesRead = 0;

    List<ZxAdminAction> filtered = new ArrayList<ZxAdminAction>();

      FileInputStream fis = null;
      DataInputStream dis = null;

    /* Get Log files to be read */
        Date[] monthArray = getMonths(searchParameters.calStart, searchParameters.calEnd);


        for(Date month: monthArray) {
            File[] logFiles = getLogFilesOfMonth(month);
            for(File file: logFiles) {
                try {
                    // fis and dis are reassigned for each file and closed in the finally below,
                    // including on the early returns.
                    fis = new FileInputStream(file);
                    dis = new DataInputStream(fis);

                    while(true) {
                    /* Read utf from the stream */
                        String jsonAction;
                        try {
                            // Each entry is one length-prefixed string as written by addAction;
                            // end of file is the normal way out of the loop, and a file cut off
                            // inside an entry also ends with EOFException and counts as read.
                            jsonAction = dis.readUTF();
                            logsRead++;
                            if(context != null)
                                context.inc("logsRead");
                        }catch (EOFException e) {
                            filesRead++;
                            if(context != null)
                                context.inc("filesRead");
                            break;
                        }
                    /* Decode it */
                        ZxAdminAction action;
                        try {
                            // Any decode failure is logged and that entry skipped, so one damaged
                            // entry does not stop the scan.
                            action = mJSONActionReader.readValue(jsonAction);

                            // Entries by the "zimbra" admin are excluded from results. A record
                            // with no admin or no action name also lands in the catch below and is
                            // skipped.
                            if(action.mAdmin.equals("zimbra"))
                                continue;

                            // Auth entries are dropped before paramsSatisfied unless showAuths is
                            // set, with case ignored.
                            if(action.mAction.equalsIgnoreCase("Auth") && searchParameters.showAuths == false)
                                continue;
                        }catch(Exception e) {
                            /* Skip this log line */
                            ZELog.admin.warn("Skipping action while building report: " + jsonAction + ". File: " + file.getAbsoluteFile());
                            continue;
                        }

                    /* Check if satisfies the params */
                        if(paramsSatisfied(searchParameters.requester, action, searchParameters.admin, searchParameters.actionName, start, end, searchParameters.fromIP, searchParameters.outcome)) {
                    /* Add it to the list */
                            filtered.add(action);
                            if(context != null)
                                context.inc("numLogs");

                            // The check runs after adding, so the early result holds maxResultSize
                            // + 1 entries; with a limit of 50 it returns on the 51st match,
                            // through the one-argument constructor that is not given the read
                            // counters.
                            if(filtered.size() > searchParameters.maxResultSize) {
                                return new FilterLogResult(filtered);
                            }
                        }

                        // The line limit is checked after every entry, matching or not; the file
                        // being read has not reached its end, hence filesRead + 1, and allLogsRead
                        // is false.
                        if(logsRead > maxLogs) {
                            return new FilterLogResult(filtered, logsRead, filesRead + 1, false);
                        }
                    }
                }finally{
                    IOUtils.closeQuietly(dis);
                    IOUtils.closeQuietly(fis);
                }
            }
    }

    // Reaching here means every file was read to its end.
    return new FilterLogResult(filtered, logsRead, filesRead, true);
  }

    /**
     * Newest-first counterpart of filterActions: keeps the newest local matches, queries every
     * other configured server with action filterActionsNewestToLast, then merges, sorts newest
     * first and trims.
     */
    public FilterLogResult filterActionsNewestToLast(ZELegacyOperationContext context, ZxLogSearchParameters searchParameters) throws IOException
    {
        FilterLogResult result = filterActionsNewestToLastLocal(context, searchParameters);

        if(context!=null)
        {
            context.inc("serversDone");
        }

        boolean multiserver = false;

        //----------------------
        // Create request params
        //----------------------
        JSONObject request = new JSONObject();
        // Built after the local scan, so any bounds it filled in are sent to the remote servers;
        // the fields are those of prepareRequest apart from the action name.
        request.put("module", "ZxAdmin");
        request.put("action", "filterActionsNewestToLast");
        request.put("requester", searchParameters.requester);
        request.put("admin", searchParameters.admin);
        request.put("actionName", searchParameters.actionName);
        request.put("calStart", searchParameters.calStart==null ? null : searchParameters.calStart.getTimeInMillis());
        request.put("calEnd", searchParameters.calEnd==null ? null : searchParameters.calEnd.getTimeInMillis());
        request.put("fromIP", searchParameters.fromIP);
        request.put("outcome", searchParameters.outcome);
        request.put("maxResultSize", searchParameters.maxResultSize);
        request.put("showAuths", searchParameters.showAuths);
        request.put("zxlink",true);


        String[] serverList = mConfigAccessor.getServerList();
        if(context!=null)
        {
            context.setAttr("totServers", serverList.length);
        }
        // Same per-host loop as sendRequests: this server is skipped, failures go to
        // unreachableServers, counters are summed and allLogsRead is combined with AND.
        for(String host : serverList)
        {
            ZELinkStream stream = null;
            try
            {
                if(mConfigAccessor.getCurrentServer().equals(host))
                {
                    continue;
                }

                multiserver = true;

                stream = mClientHelper.sendRequestTo(request, host);
                JSONObject requestResponse = stream.getJSON().getJSONObject("result");

                JSONArray actionJSONArray = requestResponse.getJSONArray("actions");
                List<ZxAdminAction> serverActions = new AdminActionListDecoder(actionJSONArray).decode();

                result.adminActionList.addAll(serverActions);
                result.logsRead += requestResponse.getInt("logsRead");
                result.filesRead += requestResponse.getInt("filesRead");
                result.allLogsRead = result.allLogsRead && requestResponse.getBoolean("allLogsRead");

                if(serverActions.isEmpty())
                {
                    result.emptyServers.add(host);
                }


                if(context!=null)
                {
                    context.setAttr("numLogs",result.adminActionList.size());
                    context.setAttr("logsRead",result.logsRead);
                    context.setAttr("filesRead",result.filesRead);
                }
            }
            catch(Exception ex)
            {
                result.unreachableServers.add(host);
            }
            finally
            {
                if(stream!=null)
                {
                    stream.close();
                }
            }

            if(context!=null)
            {
                context.inc("serversDone");
            }
        }

        //----------------------
        // Sort
        //----------------------
        if(multiserver)
        {
            // Comparing action2 against action reverses the order, putting the newest timestamp
            // first.
            Collections.sort(result.adminActionList, new Comparator<ZxAdminAction>()
            {
                @Override
                public int compare(ZxAdminAction action, ZxAdminAction action2)
                {
                    return Long.valueOf(action2.mTimeStamp).compareTo(action.mTimeStamp);
                }
            });

            //----------------------
            // Trim to max size
            //----------------------
            if(result.adminActionList.size() > searchParameters.maxResultSize)
            {
                // Trims to maxResultSize + 1 entries, the size the local queue keeps; subList
                // gives a view backed by the sorted list. Without another contacted host, no trim
                // runs, as the local queue is already capped.
                result.adminActionList = result.adminActionList.subList(0, searchParameters.maxResultSize+1);
            }
        }

        return result;
    }

    /**
     * Scans the same files as filterActionsLocal but keeps only the newest matches in a bounded
     * queue, so it does not stop at the result limit, only at the line limit or after the last
     * file.
     */
    public FilterLogResult filterActionsNewestToLastLocal(ZELegacyOperationContext context, ZxLogSearchParameters searchParameters) throws IOException {
        /* Maximum no. of log lines to read */
        int maxLogs = mAdminProperties.getMaxLogLinesReadable();

        /* Check start time */
        if(searchParameters.calStart == null) {
            searchParameters.calStart = getFirstAvailableLogMonth();
        }

        /* Check end time */
        if(searchParameters.calEnd == null) {
            searchParameters.calEnd = getLastAvailableLogMonth();
        }

        /* Both bounds are needed */
        if(searchParameters.calStart == null || searchParameters.calEnd == null) {
            return new FilterLogResult();
        }

        /* Convert to millis */
        long start = searchParameters.calStart.getTimeInMillis();
        long end   = searchParameters.calEnd.getTimeInMillis();

        int logsRead = 0;
        int filesRead = 0;

        // The head holds the newest match: months and files are read in ascending order and each
        // match is pushed to the front.
        LinkedList<ZxAdminAction> filteredQueue = new LinkedList<ZxAdminAction>();

        FileInputStream fis = null;
        DataInputStream dis = null;

        /* Get Log files to be read */
        Date[] monthArray = getMonths(searchParameters.calStart, searchParameters.calEnd);

        for(Date month: monthArray) {
            File[] logFiles = getLogFilesOfMonth(month);
            for(File file: logFiles) {
                try {
                    fis = new FileInputStream(file);
                    dis = new DataInputStream(fis);

                    while(true) {
                        /* Read utf from the stream */
                        String jsonAction;
                        try {
                            jsonAction = dis.readUTF();
                            logsRead++;
                            if(context != null)
                                context.inc("logsRead");
                        }catch (EOFException e) {
                            filesRead++;
                            if(context != null)
                                context.inc("filesRead");
                            break;
                        }
                        /* Decode it */
                        ZxAdminAction action;
                        try {
                            // Unlike filterActionsLocal, entries are not excluded by admin name
                            // here; only auth entries are dropped when showAuths is off.
                            action = mJSONActionReader.readValue(jsonAction);

                            // A record with no action name also lands in the catch below and is skipped.
                            if(action.mAction.equalsIgnoreCase("auth") && searchParameters.showAuths == false)
                                continue;
                        }catch(Exception e) {
                            /* Skip this log line */
                            ZELog.admin.warn("Skipping action while building report: " + jsonAction + ". File: " + file.getAbsoluteFile());
                            continue;
                        }
                        /* Check if satisfies the params */
                        if(paramsSatisfied(searchParameters.requester, action, searchParameters.admin, searchParameters.actionName, start, end, searchParameters.fromIP, searchParameters.outcome)) {
                            /* Add it to the top of the queue */
                            filteredQueue.addFirst(action);
                            // Keeps at most maxResultSize + 1 entries by dropping the oldest from
                            // the tail; with a limit of 2 and matches t1 to t5 in order, the queue
                            // holds t3,t2,t1, then t4,t3,t2 after t4 and t5,t4,t3 after t5.
                            // numLogs counts only while the queue grows.
                            if(filteredQueue.size() > searchParameters.maxResultSize + 1) {
                                /* Remove the last item from the queue */
                                filteredQueue.removeLast();
                            }else if(context != null) {
                                context.inc("numLogs");
                            }
                        }

                        if(logsRead > maxLogs) {
                            // Same line-limit exit as filterActionsLocal, with the unfinished file
                            // counted.
                            return new FilterLogResult(filteredQueue, logsRead, filesRead + 1, false);
                        }
                    }
                }finally{
                    IOUtils.closeQuietly(dis);
                    IOUtils.closeQuietly(fis);
                }
            }
        }

        return new FilterLogResult(filteredQueue, logsRead, filesRead, true);
    }

  /**
   * A null filter matches any entry; admin, action name, client IP and requester compare ignoring
   * case, and the time range includes both ends. requester is checked against the entry's admin
   * field, so with admin and requester both set, an entry passes only when both equal its admin.
   */
  private boolean paramsSatisfied(String requester, ZxAdminAction adminAction, String admin, String actionName, long start, long end, String fromIP, String outcome) {
      if(admin != null && (adminAction.mAdmin == null || !adminAction.mAdmin.equalsIgnoreCase(admin))) {
          return false;
      }

      if(actionName != null && (adminAction.mAction == null || !adminAction.mAction.equalsIgnoreCase(actionName))) {
          return false;
      }

      if(adminAction.mTimeStamp < start || adminAction.mTimeStamp > end) {
          return false;
      }

      if(fromIP     != null && (adminAction.clientIP == null || !adminAction.clientIP.equalsIgnoreCase(fromIP))) {
          return false;
      }

      // outcome must equal the entry's outcome text exactly, with case, while the value all, in
      // any case, accepts every outcome.
      if(outcome != null && !outcome.equals(adminAction.mOutcome.toString()) && !outcome.equalsIgnoreCase("all")) {
          return false;
      }
      if(requester != null && (adminAction.mAdmin == null || !adminAction.mAdmin.equalsIgnoreCase(requester))) {
          return false;
      }

      return true;
  }

    /**
     * The name depends only on the current year and month, so addAction moves to a new file each
     * month.
     */
    public File getCurrentLogFile() {
        Date now = new Date();
        return getLogFileOfMonth(now);
    }

    /**
     * A new formatter per call, since SimpleDateFormat keeps mutable state and is not thread-safe.
     */
    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat(mStrDateFormat);
    }

    /**
     * Lists regular files whose name starts with the month's yyyy_MM text, leaving out names
     * containing .report or .qt, sorted by name so the base file precedes any name that extends
     * it; a missing or unreadable directory yields an empty array.
     */
    private File[] getLogFilesOfMonth(Date month) {
        File dir  = new File(mAdminProperties.getAdminLogPath());
        final String baseFileName = dateFormat().format(month);
        File[] contents = dir.listFiles(new FilenameFilter(){

            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                boolean isDir = file.isDirectory();
                boolean validName   = name.startsWith(baseFileName)
                                        && !name.contains(".report")
                                        && !name.contains(".qt");
                return !isDir && validName;
            }
        });
        if(contents == null) {
            return new File[0];
        }
        Arrays.sort(contents, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                return file.getName().compareTo(file2.getName());
            }
        });
        return contents;
    }

    /**
     * The month's base file, with no suffix.
     */
    private File getLogFileOfMonth(Date month) {
        File dir  = new File(mAdminProperties.getAdminLogPath());
        return new File(dir, dateFormat().format(month));
    }

    /**
     * Sent once per run of failures; the body carries the exception text.
     */
    private void sendFailureNotification(IOException e)
    {
        ZESimpleNotification notification = new ZESimpleNotification(NotificationGroup.ADMIN,
               "Admin Log Operation Failed, Logging Halted",
               "Couldn't log admin action. Future failures won't be notified.\n" +
                "A new notification will be sent when logging activity resumes.\n\n" +
                Utils.exceptionToString(e),
                SeverityLevel.ERROR,
                "",
                new String[0]
                );

        mZeNotifier.notify(notification);
    }

    private void sendSuccessNotification()
    {
        ZESimpleNotification notification = new ZESimpleNotification(
                NotificationGroup.ADMIN,
                "Admin Logging resumed",
                "Admin activity logging has resumed.",
                SeverityLevel.INFORMATION,
                "",
                new String[0]
        );

        mZeNotifier.notify(notification);
    }

    /**
     * Returns one date per calendar month the interval touches, in order. The loop adds the
     * cursor's date and steps one month until the cursor reaches the end's month or passes the
     * end; the end itself is added when it lies in another month than the start. A start on the
     * 15th of month one and an end on the 10th of month three give the 15th of months one and two
     * and the 10th of month three; both in one month give just the start.
     */
    private Date[] getMonths(Calendar calStart, Calendar calEnd) {
        /* Get all the months that satisfy the time interval */
        Calendar cursor = new GregorianCalendar();
        cursor.setTimeInMillis(calStart.getTimeInMillis());
        Date[] dateArray = new Date[0];
        do{
            Date date = new Date(cursor.getTimeInMillis());
            dateArray = ZEArrayUtils.addToArray(dateArray, date);
            cursor.add(Calendar.MONTH, 1);
        }while(!DateUtils.sameMonth(cursor, calEnd) && cursor.before(calEnd));

        if(!DateUtils.sameMonth(calStart, calEnd)) {
            Date date = new Date(calEnd.getTimeInMillis());
            dateArray = ZEArrayUtils.addToArray(dateArray, date);
        }

        return dateArray;
    }

    /**
     * Newest month among file names that parse as yyyy_MM; parse reads only the leading text, so
     * suffixed names count too, and names that fail to parse are ignored. The result is moved to
     * the last millisecond of that month, so the whole month lies within the end bound.
     */
    private Calendar getLastAvailableLogMonth() {
        File dir  = new File(mAdminProperties.getAdminLogPath());
        String[] logFiles = dir.list();
        if(logFiles == null || logFiles.length == 0) {
            return null;
        }
        Calendar ret = null;
        for(String fileName: logFiles) {
            try{
                Date date = dateFormat().parse(fileName);
                Calendar test = new GregorianCalendar();
                test.setTimeInMillis(date.getTime());
                if(ret == null || test.after(ret)) {
                    ret = test;
                }
            }catch(ParseException e) {
                /* Not a log file name, ignore it */
            }
        }
        if(ret != null) {
            ret.set(Calendar.DATE, ret.getActualMaximum(Calendar.DATE));
            ret.set(Calendar.HOUR_OF_DAY, 23);
            ret.set(Calendar.MINUTE,      59);
            ret.set(Calendar.SECOND,      59);
            ret.set(Calendar.MILLISECOND, 999);
        }

        return ret;
    }

    /**
     * Earliest parseable month, moved to its first millisecond so the whole month lies within the
     * start bound.
     */
    private Calendar getFirstAvailableLogMonth() {
        File dir  = new File(mAdminProperties.getAdminLogPath());
        String[] logFiles = dir.list();
        if(logFiles == null || logFiles.length == 0) {
            return null;
        }
        Calendar ret = null;
        for(String fileName: logFiles) {
            try{
                Date date = dateFormat().parse(fileName);
                Calendar test = new GregorianCalendar();
                test.setTimeInMillis(date.getTime());
                if(ret == null || test.before(ret)) {
                    ret = test;
                }
            }catch(ParseException e) {
                /* Not a log file name, ignore it */
            }
        }

        if(ret != null) {
            ret.set(Calendar.DATE, 1);
            ret.set(Calendar.HOUR_OF_DAY, 0);
            ret.set(Calendar.MINUTE,      0);
            ret.set(Calendar.SECOND,      0);
            ret.set(Calendar.MILLISECOND, 0);
        }

        return ret;
    }
}
