/*
 * Turns a license upload reply into text. Success gives a fixed line, a reply without a message
 * goes to the generic formatter, and otherwise the message is printed followed by any warnings.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class ZxDoUploadLicenseResponseFormatter implements ZxFormatter {

  @Override
  public String format(JSONObject obj, boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(JSONObject obj, boolean jsonOutput, int indent) {
    if (obj.optBoolean("ok", false))
    {
      return "New license uploaded correctly";
    }

    // A refused license comes back as an exception without "message": printed as any failed reply.
    if (!obj.containsKey("message")) {
      return new ZxResponseFormatter().format(obj, jsonOutput, indent);
    }

    StringBuilder sb = new StringBuilder();

    sb.append(obj.getString("message")).append("\n\n");

    if (obj.containsKey("warnings")) {
      try {
        JSONArray warnings = obj.getJSONArray("warnings");
        int size = warnings.length();
        // The header is singular unless there are at least two warnings, so an empty array prints
        // WARNING: with nothing under it.
        if (size > 1) {
          sb.append("WARNINGS:\n");
        } else {
          sb.append("WARNING:\n");
        }

        // A warning that can't be read ends the list silently and keeps the lines appended so far.
        for (int i = 0; i < size; ++i) {
          sb.append("\t").append(warnings.getString(i)).append("\n");
        }
      }
      catch (JSONException e) {}
    }

    return sb.toString();
  }
}
