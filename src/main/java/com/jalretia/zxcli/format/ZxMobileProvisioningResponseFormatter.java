/*
 * Renders a provisioning reply. It returns raw JSON text when requested, error and exception lines
 * when ok is false, and otherwise a table of the response object's keys and values.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

/*
  Formats the response as plain text with two columns, property and value.
  Default indent: 4 spaces
*/

public class ZxMobileProvisioningResponseFormatter implements ZxFormatter {

    @Override
    public String format(JSONObject obj, boolean jsonOutput) {
        return format(obj, jsonOutput, 4);
    }

    @Override
    public String format( JSONObject obj, boolean jsonOutput, int indent )
    {
        if (jsonOutput) return obj.toString();

        if (!obj.optBoolean("ok", false)) {
            String out = "\n";

            // Unlike ZxResponseFormatter, error and exception are printed as plain text and never
            // parsed into ZxError, and no indent is applied.
            String error = obj.optString("error", null);
            if (error != null) {
                out += "error: " + error + "\n";
            }

            String exception = obj.optString("exception", null);
            if (exception != null) {
                out += "exception:\n" + exception + "\n";
            }

            return out;
        }
        try{
            String indentString = "";
            for(int i=0;i<indent;i++){
                indentString += " ";
            }

            JSONObject resp = obj.getJSONObject("response");
            String ret ="";

            // Every key is padded to the longest key's length plus 3. With a longest key of 12,
            // PROPERTY gets 7 spaces and key id gets 13, so all values start at indent plus 15.
            // When no key is longer than 5 characters, the header gets no gap.
            int longest = 0;
            for (final String key : resp.getNames()) {
              longest = Math.max(key.length(), longest);
            }
            ret += indentString + "PROPERTY";
            int spaces = longest - "PROPERTY".length() + 3;
            for(int i = 0; i < spaces; i++) {
              ret += " ";
            }
            ret += "VALUE\n\n";

            for (final String key : resp.getNames()) {
               String value = resp.getString(key);
               ret += indentString + key;
               int spaces1 = longest - key.length() + 3;
               for(int i = 0; i < spaces1; i++) {
                 ret += " ";
               }
               ret += value + "\n";
            }

            return ret;
        }
        catch(JSONException e){
            // Any JSONException, such as a missing response object, yields an empty string rather
            // than partial output.
            return "";
        }
    }
}
