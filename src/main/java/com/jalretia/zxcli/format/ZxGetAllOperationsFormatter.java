/*
 * Prints a fixed notice when the reply's response object has no entries, and otherwise renders the
 * reply with ZxResponseFormatter. A missing or non-object response, or any other exception, also
 * falls back to that formatter.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;

public class ZxGetAllOperationsFormatter implements ZxFormatter
{
  @Override
  public String format(JSONObject obj, boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(JSONObject obj, boolean jsonOutput, int indent) {
    try {
      JSONObject operationObject = obj.getJSONObject("response");
      if (operationObject.length() > 0) {
        ZxResponseFormatter formatter = new ZxResponseFormatter();
        return formatter.format(obj, jsonOutput);
      }
      else {
        return "There are no currently queued or running operations";
      }
    } catch (Exception e) {
      ZxResponseFormatter formatter = new ZxResponseFormatter();
      return formatter.format(obj, jsonOutput);
    }
  }
}
