package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;

/*
  A formatter turns a request response into the output format requested by the user,
  either json or plain text. The implementations usually delegate to ZxResponseFormatter.
*/

public interface ZxFormatter {

  /**
   * Format the output
   * @param obj    The response object to format
   * @param jsonOutput  Flag indicating whether the output format should be json
   * @return the formatted output
   */
  public String format(JSONObject obj, boolean jsonOutput);

  /**
   * Format the output
   * @param obj    The response object to format
   * @param jsonOutput  Flag indicating whether the output format should be json
   * @param indent    The indentation level for the command output
   * @return the formatted output
   */
  public String format(JSONObject obj, boolean jsonOutput, int indent);
}
