/*
 * Builds a Report for a failed ActiveSync request, either a local one with its parser, encoder and
 * action or a remote action request. Both paths start from describeRequest, add their own lines,
 * and end in createReport, which appends the exception and fills in the subject and metadata. The
 * canSendSensitiveData flag decides both whether raw request data is appended and how the Report
 * is constructed.
 */
package com.jalretia.mobile.utils;

import com.jalretia.lib.report.Report;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.parsers.Parser;
import com.jalretia.mobile.v2.engine.actions.remote.RemoteActionRequest;
import com.jalretia.op.ModuleName;

import java.util.Base64;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Utils;

/**
 * The error report of a failed ActiveSync request: the command, the device and protocol, the
 * parser, action and encoder that were in use and the exception. The request itself, which holds
 * the user's data, goes in only when sensitive data may be sent.
 */
public class MobileReportBuilder
{
  private final Context   mContext;
  private final Exception mException;
  /**
   * Changes only the subject prefix, which separates remote ActiveSync failures from local ones.
   */
  private final boolean   mRemote;

  public MobileReportBuilder(Context context, Exception exception, boolean remote)
  {
    mContext = context;
    mException = exception;
    mRemote = remote;
  }

  public Report build(
    @Nullable byte[] request,
    boolean canSendSensitiveData,
    @Nullable Action action,
    @Nullable Encoder encoder,
    @Nullable Parser parser
  )
  {
    StringBuilder body = describeRequest();
    body.append("Parser: ").append(name(parser)).append('\n');
    body.append("Encoder: ").append(name(encoder)).append('\n');
    body.append("Action: ").append(name(action)).append('\n');
    // The raw bytes are left out unless sensitive data may be sent, and a null request is skipped
    // instead of written.
    if( canSendSensitiveData && request != null )
    {
      // The MIME Base64 encoder breaks the text into lines of at most 76 characters, so binary
      // request bytes stay readable in the body.
      body.append("Request (Base64):\n").append(Base64.getMimeEncoder().encodeToString(request)).append('\n');
    }
    return createReport(canSendSensitiveData, body);
  }

  public Report buildRemote(RemoteActionRequest request, boolean canSendSensitiveData)
  {
    StringBuilder body = describeRequest();
    body.append("Remote action: ").append(request.getRemoteActionType()).append('\n');
    if( canSendSensitiveData )
    {
      body.append("Request: ").append(request.toString()).append('\n');
    }
    return createReport(canSendSensitiveData, body);
  }

  private StringBuilder describeRequest()
  {
    // 1024 is only the starting capacity; the builder grows as needed.
    StringBuilder body = new StringBuilder(1024);
    body.append("Command: ").append(mContext.getCommandType()).append('\n');
    body.append("EAS version: ").append(mContext.getEasVersion()).append('\n');
    body.append("Device: ").append(mContext.getDeviceType()).append(" (").append(mContext.getDeviceId()).append(")\n");
    body.append("User agent: ").append(mContext.getUserAgent()).append('\n');
    return body;
  }

  private Report createReport(boolean canSendSensitiveData, StringBuilder body)
  {
    // Appends the exception last, so each caller must finish its own lines before calling this.
    // Example subject: "Remote ActiveSync Sync failed: NullPointerException".
    body.append("Exception:\n").append(Utils.exceptionToString(mException));
    Report report = new Report(canSendSensitiveData);
    report.setSubject((mRemote ? "Remote ActiveSync " : "ActiveSync ") + mContext.getCommandType()
                        + " failed: " + mException.getClass().getSimpleName());
    report.setBody(body.toString());
    report.setException(mException);
    report.setModule(ModuleName.MOBILE);
    report.setLogger(MobileReportBuilder.class.getSimpleName());
    return report;
  }

  private static String name(@Nullable Object object)
  {
    // Null parts print as "none" instead of "null".
    return object == null ? "none" : object.toString();
  }
}
