/*
 * Follows a server-side operation until it finishes, when the command asked for progress. The
 * first monitorProgress takes the operationId and server from a command's reply and calls the
 * second. The second fetches the operation name, then polls getFeedback, printing each non-empty
 * feedback through a template, as formatted JSON, or as a single dot. When a feedback reply is not
 * ok, it prints the operation's notifications, gathered by getNotification, and stops. Replies
 * flagged nested are unwrapped to their first per-key entry at each step.
 */
package com.jalretia.zxcli.utils;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.TextUtils;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ZxOperationProgressMonitor {
  private final ZxCommand mCommand;
  /**
   * Day-first pattern used only by getNotification for notification dates.
   */
  private final DateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

  public ZxOperationProgressMonitor (ZxCommand command) {
    mCommand = command;
  }

  public void monitorProgress (String module, JSONObject info) throws Exception {

    // Without a progress request this returns silently. If progress was requested but the command
    // does not support it, a message is printed instead.
    if (mCommand.getProgressRequested()) {
      if (!mCommand.isProgressSupported()) {
        System.out.println("Progress monitoring not supported for this command");
        return;
      }
    } else {
      return;
    }

    // A nested reply holds one entry per key under response. Only a single entry can be followed,
    // so a second key stops monitoring after the message below.
    if (info.optBoolean("nested", false)) {
      Iterator<String> it = info.getJSONObject("response").keys();
      String key = it.next();
      info = info.getJSONObject("response")
              .getJSONObject(key);
      if (it.hasNext()) {
        System.out.println("Unable to monitor multiple operations");
        return;
      }
    }

    // Only ok replies carry an operationId to follow; any other reply ends monitoring quietly.
    if (!info.optBoolean("ok", false)) {
      return;
    }

    info = info.getJSONObject("response");

    // Passing false and null means the progress flag is checked again and the template is chosen
    // from the output mode below. UUID.fromString throws IllegalArgumentException if the id is
    // malformed.
    monitorProgress(module, UUID.fromString(info.getString("operationId")), info.getString("server"), false, null);
  }

  public void monitorProgress (
          String module,
          UUID operationId,
          String server,
          boolean forceProgressMonitoring,
          String progressTemplate
  ) throws Exception {

    // forceProgressMonitoring lets a caller watch an operation even when the command's progress
    // flag is off.
    if (!forceProgressMonitoring) {
      if (!mCommand.getProgressRequested()) {
        return;
      }
    }

    JSONObject request = new JSONObject();
    request.put("module", module);
    request.put("action", "getOperation");
    request.put("operationId", operationId.toString());

    // This getOperation reply is used only to read the operation's name for the message below.
    JSONObject info = mCommand.getCommandExecutor().doRequest(request, server);
    if (info.optBoolean("nested", false)) {
      Iterator<String> it = info.getJSONObject("response").keys();
      String key = it.next();
      info = info.getJSONObject("response")
              .getJSONObject(key);
    }

    String opName = info.getJSONObject("response").optString("name", "unknonwn");

    // In text mode a null template is replaced by the command's own template. Under JSON output it
    // stays null and the notice goes to stderr, so stdout carries only formatted JSON.
    if (progressTemplate == null) {
      if (!mCommand.isJSONOutput()) {
        progressTemplate = mCommand.getProgressTemplate();
      } else {
        progressTemplate = null;
        System.err.println("Unable to monitor operation " + opName + ".");
        System.err.println("Waiting notification...");
      }
    }

    request = new JSONObject();
    request.put("module", module);
    request.put("action", "getFeedback");
    // The first poll asks the server not to wait. Once a reply is handled, wait is set to true so
    // later polls let the server hold the request, with timeout 10000.
    request.put("wait", false);
    request.put("timeout", 10000);
    request.put("operationId", operationId.toString());

    // The loop ends only through a return: on a nested reply with several entries, or on a reply
    // that is not ok. Exceptions from doRequest propagate to the caller.
    while(true) {
      info = mCommand.getCommandExecutor().doRequest(request, server);

      if (info.optBoolean("nested", false)) {
        Iterator<String> it = info.getJSONObject("response").keys();
        String key = it.next();
        if (it.hasNext()) {
          System.err.println("error: unable to watch progress of multiple operation");
          return;
        }
        info = info.getJSONObject("response").getJSONObject(key);
      }

      // A reply that is not ok ends polling. The method pauses 500 ms, ends any row of dots with a
      // newline, and prints the notifications tied to this operation.
      if (!info.getBoolean("ok")) {
        Thread.sleep(500);
        System.out.println("");
        String notification = getNotification(operationId, server);
        System.out.println(notification);
        return;
      }

      JSONObject feedback = info.getJSONObject("response");

      // An empty feedback prints nothing and the loop just polls again.
      if (!feedback.isEmpty()) {

        // Output depends on the mode. A template formats the feedback's map into text. Under JSON
        // output, the whole reply is formatted. In text mode with no template, each feedback adds
        // one dot on the same line.
        if (progressTemplate != null) {
          System.out.println(
                  TextUtils.formatText(progressTemplate, feedback.getPrivateMap(), null));
        } else if (mCommand.isJSONOutput()) {
          System.out.println(
                  new ZxResponseFormatter().format(info, mCommand.isJSONOutput()));
        } else {
          System.out.print(".");
        }
      }
      request.put("wait", true);
    }
  }

  /**
   * Queries ZxCore for the notifications whose opid equals the operation id and renders them as a
   * text block. When the reply is not ok, it prints the formatted error to stderr and returns an
   * empty string, which the caller prints as an empty line.
   */
  private String getNotification(UUID operationId, String server) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxCore");
    request.put("action", "getNotificationsBy");
    request.put("value", operationId.toString());
    request.put("key", "opid");

    JSONObject info = mCommand.getCommandExecutor().doRequest(request, server);

    if (info.optBoolean("nested", false)) {
      Iterator<String> it = info.getJSONObject("response").keys();
      String key = it.next();
      info = info.getJSONObject("response")
              .getJSONObject(key);
    }
    
    if (!info.getBoolean("ok")) {
      System.err.println(new ZxResponseFormatter().format(info, mCommand.isJSONOutput()));
      return "";
    } else {
      JSONArray notifications = info.getJSONObject("response").getJSONArray("notifications");

      // 1024 is only the builder's starting capacity; longer text still grows it.
      final StringBuilder stringBuilder = new StringBuilder(1024);
      stringBuilder.append("== Notifications ==\n\n");

      // Each notification adds only its non-empty fields. The formatted date is never empty, so a
      // Date line is written for every notification.
      for (int n = 0; n < notifications.length(); ++n) {
        JSONObject notif = notifications.getJSONObject(n);

        String subject = notif.optString("subject");
        String level   = notif.optString("level");
        notif.optString("operationId");
        String srv     = notif.optString("server");
        String text    = notif.optString("text");
        long dateMilli = notif.optLong("date");
        String date = mDateFormat.format(new Date(dateMilli));

        if (!StringUtils.isEmpty(subject))   stringBuilder.append("Subject: ").append(subject).append('\n');
        if (!StringUtils.isEmpty(date))      stringBuilder.append("Date: ").append(date).append('\n');
        if (!StringUtils.isEmpty(level))     stringBuilder.append("Level: ").append(level).append('\n');
        if (!StringUtils.isEmpty(srv))       stringBuilder.append("Server: ").append(srv).append('\n');
        if (!StringUtils.isEmpty(text))      stringBuilder.append("Text:\n").append(text).append('\n');
      }

      return stringBuilder.toString();
    }
    
  }
}
