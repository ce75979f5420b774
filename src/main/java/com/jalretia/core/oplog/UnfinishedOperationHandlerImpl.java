/*
 * Reports each operation that was interrupted without finishing. For every entry it builds a text
 * message naming the module and listing the operation's details. The message goes to the core log
 * as a warning and out as an error-level notification in the core group. Each entry gets its own
 * message and notification, and an empty iterator sends nothing.
 */
package com.jalretia.core.oplog;

import com.google.inject.Inject;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class UnfinishedOperationHandlerImpl implements UnfinishedOperationHandler {

  private final ZENotifier mNotifier;
  private final PackageVendor mPackageVendor;

  @Inject
  public UnfinishedOperationHandlerImpl(@NotNull
                                        ZENotifier notifier,
                                        PackageVendor packageVendor) {
    mNotifier = notifier;
    mPackageVendor = packageVendor;
  }

  @Override
  public void handleUnfinishedOperations(Iterator<LogOperationInfo> unfinishedOperationIterator) {
    while(unfinishedOperationIterator.hasNext()) {
      LogOperationInfo info = unfinishedOperationIterator.next();
      // The header names the commercial name and the module, then dumpOperationDetails appends the
      // details into this same buffer before it is turned into the message.
      StringBuffer sb = new StringBuffer(4096);
      sb.append(mPackageVendor.getCommercialName()).append(" has detected an abnormal interruption of a ").append(info.getModule())
        .append(" operation, usually caused by a mailboxd service restart.\n")
        .append("Please make sure to find and fix the cause of said service restart before restarting the operation. \n\n")
        .append("For additional information see http://wiki.vendor.example/wiki/Running_Operation_Awareness .\n\n\n")
        .append("-- Operation Details --\n");
      dumpOperationDetails(info, sb);
      String message = sb.toString();
      ZELog.core.warn(message);
      // The subject names the module and the body is the full message. The last two arguments are
      // an empty string and an empty set.
      ZESimpleNotification simpleNotification = new ZESimpleNotification(
          NotificationGroup.CORE,
          "Critical notification from " + info.getModule() + ": operation interrupted abnormally.",
          message,
          SeverityLevel.ERROR,
          "",
          Collections.<String>emptySet()
          );
      mNotifier.notify(simpleNotification);

    }
  }

  /**
   * Appends the descriptive name, formatted start time, id and requester, each on its own line. A
   * blank line and the parameters, rendered by TextUtils.dumpMap, follow.
   */
  private String dumpOperationDetails(LogOperationInfo info, StringBuffer sb) {
      String startTime = DateUtils.createDateFormat().format(new Date(info.getStartTime()));
      sb.append("Name: ").append(info.getOperationDescName()).append('\n');
      sb.append("Start Time: ").append(startTime).append('\n');
      sb.append("Operation Id: ").append(info.getOperationId()).append('\n');
      sb.append("Requested By: ").append(info.getRequestedByAddress()).append('\n');
      sb.append('\n');
      sb.append("-- Parameters --").append('\n');
      sb.append(TextUtils.dumpMap(info.getParameters())).append('\n');
      return sb.toString();
  }
}
