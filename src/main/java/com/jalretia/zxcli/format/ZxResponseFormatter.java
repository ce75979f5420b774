/*
 * Generic renderer for CLI replies. It returns JSON text when requested and error output for
 * failed replies. A nested reply gives one recursively formatted block per server, and any other
 * reply gives the message plus a TextUtils rendering of the response object.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.TextUtils;

import java.util.Iterator;

public class ZxResponseFormatter implements ZxFormatter
{

  @Override
  public String format(JSONObject obj, boolean jsonOutput)
  {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(JSONObject obj, boolean jsonOutput, int indent)
  {
    if (jsonOutput) return obj.toString();

    String indentString = "";
    for (int n = 0; n < indent; n++) {
      indentString += " ";
    }

    if (!obj.optBoolean("ok", false)) {
      // A failed reply that still carries a response object is marked ok in the caller's own
      // object and formatted again as a success at indent 0.
      if( obj.optJSONObject( "response" ) != null ){
        obj.put( "ok", true );
        return this.format(obj, jsonOutput, 0);
      }
      String out = "\n";

      String error = obj.optString("error", null);
      if (error != null) {
        // When error holds a JSON object, it becomes a ZxError and its message is printed. If
        // getJSONObject fails, the catch prints the plain fallback line instead.
        try {
          JSONObject errorJson = obj.getJSONObject("error");
          ZxError zxerror = new ZxError(errorJson);
          out += zxerror.getMessage();
        }
        catch (JSONException ignored) {
          out += "error: " + error + "\n";
        }
      }

      String exception = obj.optString("exception", null);
      if (exception != null) {
        try {
          JSONObject errorJson = obj.getJSONObject("exception");
          ZxError zxerror = new ZxError(errorJson);
          out += zxerror.getMessage();
        }
        catch (JSONException ignored) {
          out += "exception: " + exception + "\n";
        }
      }

      // Each newline is followed by the indent, so the leading newline starts every line on its
      // own indented row. A carriage return ends the output.
      return out.replace("\n", "\n" + indentString) + "\r";
    }


    String out = "";
    boolean nested = obj.optBoolean("nested", false);
    if (nested) {
      JSONObject response = obj.optJSONObject("response");
      Iterator<String> it = response.keys();
      while (it.hasNext()) {
        String serverKey = it.next();
        out += indentString;
        out += serverKey + ":";

        // Each server's reply is formatted with indent 8, which shows only when that reply failed:
        // its error lines then appear under serverKey: shifted 8 spaces.
        out += this.format(response.optJSONObject(serverKey), jsonOutput, 8);
        out += "\n";
      }
    }
    else {
      StringBuilder sb = new StringBuilder();

      String message = obj.optString("message", null);
      if (message != null) {
        sb.append(message).append("\n");
      }

      JSONObject response = obj.optJSONObject("response");
      if (response != null) {
        sb.append(TextUtils.objectToString(response, 40, 8)).append("\n");
      }

      return sb.toString();
    }
    return out;
  }
}
