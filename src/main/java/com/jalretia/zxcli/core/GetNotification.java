/*
 * Lists the server's notifications or prints one of them, depending on whether an id argument is
 * given. exec parses the optional id; with none it calls listNotifications, which sends
 * getAllNotifications and prints a table, otherwise printNotification sends getNotificationsBy
 * with key id and prints the matching entry's fields. In both paths, when the reply's ok flag is
 * not true, the formatter output is printed instead.
 */
package com.jalretia.zxcli.core;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class GetNotification extends ZxCoreCommand {

  /**
   * Full timestamp format for the single-notification view; the list builds its own day-only
   * format.
   */
  private final DateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

  public GetNotification(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // id is optional and has no default, so it only reaches request when given.
    final ZxCLIParameter[] schema = {new ZxCLIParameter("id", "id", false, String.class)};
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception {
    final JSONObject request = new JSONObject();

    new ZxDefaultParser(getSchema()).applySchema(request, args);
    // The null fallback lets the branch below tell an omitted id from a given one.
    String id = request.optString("id", null);

    if (id == null) {
      listNotifications();
    } else {
      printNotification(id);
    }

    return 0;
  }

  @Override
  public String getCommandName() {
    return "getNotification";
  }

  @Override
  public String getDescription() {
    return "Shows " + mPackageVendor.getCommercialName() + " notifications";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite core getNotification\n" +
        "Shows the notification list\n" +
        "\n" +
        "zxsuite core getNotification id d54afe56-1da1-4889-b99b-8c7f2f249301\n" +
        "Shows text of notification with id = d54afe56-1da1-4889-b99b-8c7f2f249301\n";
  }

  private void listNotifications() throws ZxError, JSONException {
    JSONObject request = new JSONObject();
    request.put("action", "getAllNotifications");
    request.put("module", "ZxCore");

    JSONObject result = getCommandExecutor().doRequest(request, getHost());
    // A missing ok flag counts as failure, so the raw reply is shown through the formatter rather
    // than read as a list.
    if (!result.optBoolean("ok", false)) {
      System.out.println(getFormatter().format(result, isJSONOutput()));
    } else {

      JSONArray array = result.getJSONObject("response").getJSONArray("notifications");
      DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

      System.out.println("| ID                                   | DATE       | SUBJECT");

      for (int n = 0; n < array.length(); n++) {
        JSONObject notification = array.getJSONObject(n);
        String subject = notification.optString("subject");
        String id = notification.optString("id");
        // date is taken as epoch milliseconds, the unit java.util.Date expects; for example 0
        // formats as 01/01/1970 in a UTC time zone.
        long timestamp = notification.optLong("date");
        String date = dateFormat.format(new Date(timestamp));

        // Columns are separated by " | " in the header's order ID, DATE, SUBJECT; values are not
        // padded to the header widths.
        System.out.println("| " + id + " | " + date + " | " + subject);
      }

      System.out.println(
          "\n" +
              "Execute this command to display a notification's text:\n" +
              "\n" +
              "   zxsuite core getNotification id [notification-id]\n" +
              "\n");
    }
  }

  private void printNotification(String id) throws ZxError, JSONException {
    JSONObject request = new JSONObject();
    request.put("action", "getNotificationsBy");
    request.put("module", "ZxCore");
    request.put("key", "id");
    request.put("value", id);

    JSONObject result = getCommandExecutor().doRequest(request, getHost());
    // Same rule as the list: a missing or false ok flag prints the formatted reply instead.
    if (!result.optBoolean("ok", false)) {
      System.out.println(getFormatter().format(result, isJSONOutput()));
    } else {

      JSONArray array = result.getJSONObject("response").getJSONArray("notifications");

      for (int n = 0; n < array.length(); n++) {
        JSONObject notification = array.getJSONObject(n);
        String notifId = notification.optString("id");
        // The server was asked to filter by id, but each entry's id is compared again and only the
        // first equal one is printed.
        if (notifId != null && notifId.equals(id)) {

          String subject = notification.optString("subject");
          String level = notification.optString("level");
          boolean ack = notification.optBoolean("ack", false);
          String opid = notification.optString("operationId");
          String group = notification.optString("group");
          String server = notification.optString("server");
          String text = notification.optString("text");

          long timestamp = notification.optLong("date");
          String date = mDateFormat.format(new Date(timestamp));

          // Null or empty fields are skipped, as StringUtils.isEmpty is true for both, whereas Ack
          // and the notification id are always printed.
          if (!StringUtils.isEmpty(subject)) {
            System.out.println("Subject: " + subject);
          }

          if (!StringUtils.isEmpty(date)) {
            System.out.println("Date: " + date);
          }

          if (!StringUtils.isEmpty(opid)) {
            System.out.println("Operation id: " + opid);
          }

          if (!StringUtils.isEmpty(level)) {
            System.out.println("Level: " + level);
          }

          System.out.println("Ack: " + ack);

          if (!StringUtils.isEmpty(server)) {
            System.out.println("Server: " + server);
          }

          System.out.println("Notification id: " + notifId);

          if (!StringUtils.isEmpty(text)) {
            System.out.println("Text:\n" + text);
          }

          // Returning here stops after the first match.
          return;
        }
      }

      // The not-found message appears only for an empty array; a non-empty array with no equal id
      // prints nothing.
      if (array.length() == 0) {
        System.out.println("No notification found with id " + id);
      }
    }
  }
}
