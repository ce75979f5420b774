/*
 * Turns chat exceptions into CHAT-module reports for the core ReportManager. The three public
 * overloads all funnel into one private method and pass null for any context they lack. That
 * method drops exceptions whose class is on the whitelist and wraps the rest in a generic ZxError
 * as its cause. It then writes any event or operation context into the report body before
 * submitting the report.
 */
package com.jalretia.newchat;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.report.Report;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.exceptions.NoSuchAccountChatException;
import com.jalretia.newchat.exceptions.NoSuchSessionException;
import com.jalretia.newchat.exceptions.NoSuchSessionInPingException;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.op.ModuleName;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@Singleton
public class ChatReportManager {
  private final        ReportManager mReportManager;
  /**
   * Exception classes that are never reported; matching is on the exact runtime class, so
   * subclasses of these are still reported.
   */
  private              List<Class>   EXCEPTION_WHITELIST = Arrays.asList
    (
      NoSuchSessionException.class,
      NoSuchSessionInPingException.class,
      NoSuchAccountChatException.class
    );

  @Inject
  public ChatReportManager(ReportManager reportManager) {
    mReportManager = reportManager;
  }

  public void doReport(Throwable exception, ChatOperation operation) {
    doReport(exception, null, operation);
  }

  public void doReport(Throwable exception, Event event) {
    doReport(exception, event, null);
  }

  public void doReport(Throwable exception) {
    doReport(exception, null, null);
  }

  private void doReport(Throwable exception, @Nullable Event event, @Nullable ChatOperation chatOperation) {
    // List contains compares class objects with equals, so only an exact class match suppresses
    // the report.
    if(
      EXCEPTION_WHITELIST.contains(exception.getClass()) ) {
      return;
    }

    ZxError zErr = new ZxError(ErrorCode.GENERIC_ERROR);
    zErr.initCause(exception);

    Report report = new Report();
    report.setModule(ModuleName.CHAT);
    report.setException(zErr);

    // Body lines are added only for context that is present; for example, an event with no
    // operation gives just "Event: <event text>" and a newline, and with neither the body stays
    // empty.
    String body = "";
    if (event != null) {
      body += "Event: " + event.toString() + "\n";
    }
    if (chatOperation != null) {
      // Only the operation's class name is recorded, not its state.
      body += "ChatOperation: " + chatOperation.getClass().getName() + "\n";
    }
    report.setBody(body);

    mReportManager.doReport(report);
  }
}
