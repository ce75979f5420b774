/*
 * Implements a module's getProperty command: exec turns the arguments into a getPublicProperties
 * request, sends it to the current host and prints the reply. JSON output and replies not marked
 * ok go to the generic response formatter. Otherwise each result is rendered as a padded table by
 * formatProperties or as labelled wrapped blocks by formatVerboseProperties. A nested reply holds
 * one result per server key, each rendered under its own heading.
 */
package com.jalretia.zxcli.common;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;

import java.util.Iterator;

public abstract class GetCommand extends ZxCommand {

  public GetCommand(ZxCommand parent) {
    super(parent);
  }

  /**
   * Verbose field labels; a label's length also sets the indent of its wrapped lines.
   */
  private static final String PROPERTY_LABEL = "Property Name: ";

  private static final String DESCRIPTION_LABEL = "Description: ";

  private static final String CURRENT_VALUE_LABEL = "Current Value: ";

  private static final String DEFAULT_VALUE_LABEL = "Default Value: ";

  private static final String ALLOWED_VALUE_LABEL = "Allowed Values: ";

  private static final String RELATIONS_LABEL = "Related Properties: ";

  /**
   * exec below reads its arguments by hand rather than through this schema.
   */
  @Override public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] zxCLIParameters = {
      new ZxCLIParameter("verbose", "verbose", false, Boolean.class),
      new ZxCLIParameter("property_name", "properties", false, String[].class)
    };
    return zxCLIParameters;
  }

  @Override public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", getModuleName());
    request.put("action", "getPublicProperties");
    boolean verbose = false;
    JSONArray props = new JSONArray();

    // Only verbose followed by true or false is consumed as a flag; anything else becomes a
    // property name. So verbose true a b gives verbose on with properties a and b, while verbose
    // maybe sends both words as names.
    for (int i = 0; i < args.length; i++) {

      if (args[i].equalsIgnoreCase("verbose") && i + 1 < args.length) {
        String verboseValue = args[i + 1];
        if (verboseValue.equalsIgnoreCase("true")) {
          i++;
          verbose = true;
          continue;
        } else if (verboseValue.equalsIgnoreCase("false")) {
          i++;
          continue;
        }
      }
      props.put(args[i]);
    }

    request.put("properties", props);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    String out;
    // A missing ok field counts as false.
    if (isJSONOutput() || !info.optBoolean("ok", false)) {
      out = new ZxResponseFormatter().format(info, isJSONOutput());
    } else {

      int tab = 60;

      out = "\n";
      // Each server's result is printed after a key: heading, indented 8 spaces in table form; the
      // verbose form ignores the indent.
      if (info.optBoolean("nested", false)) {
        JSONObject response = info.getJSONObject("response");
        Iterator<String> it = response.keys();

        while (it.hasNext()) {
          String server_key = it.next();
          out = out + server_key + ":";

          // Get server's response
          out = out + (verbose ? formatVerboseProperties(response.getJSONObject(server_key)) :
            formatProperties(response.getJSONObject(server_key), 8, tab));
          out = out + "\n";
        }
      } else {
        out = verbose ? formatVerboseProperties(info) : formatProperties(info, 0, tab);
      }
    }
    System.out.println(out);
    return 0;
  }

  /**
   * One block per key of defaults, with a row of = signs width wide between blocks but not after
   * the last.
   */
  public String formatVerboseProperties(JSONObject info) throws Exception {
    int width = this.getWidth();
    try {
      StringBuilder res = new StringBuilder();
      res.append("\n");
      JSONObject response = info.getJSONObject("response");
      JSONObject properties = response.getJSONObject("properties");
      JSONObject defaults = response.getJSONObject("defaults");
      JSONObject default_descriptions = response.getJSONObject("default_descriptions");
      JSONObject allowed = response.getJSONObject("allowed_values");
      JSONObject descriptions = response.getJSONObject("descriptions");
      JSONObject relatedProperties = response.getJSONObject("relatedProperties");
      // Keys missing from the other maps read as empty strings through optString.
      Iterator<String> it = defaults.keys();

      while (it.hasNext()) {
        String key = it.next();

        String value = properties.optString(key);
        String default_value = defaults.optString(key);
        String default_description = default_descriptions.optString(key);
        String allowed_values = allowed.optString(key);
        String description = descriptions.optString(key).trim();
        String relationString = "";
        // Unlike the optString reads, this is a get call; if it or any other get here throws
        // JSONException, the catch returns generic formatting instead of partial text.
        JSONArray relatedPropertiesForKey = relatedProperties.getJSONArray(key);
        Object[] relationsArray = relatedPropertiesForKey.toArray();
        for (Object relatedProperty : relationsArray) {
          relationString += relatedProperty.toString() + "\n";
        }
        // Newlines here make formatVerbosePropertyField put each related name on its own line.
        relationString = relationString.trim();

        res.append(formatVerbosePropertyField(PROPERTY_LABEL, key, width));
        res.append("\n");
        res.append(formatVerbosePropertyField(DESCRIPTION_LABEL, description, width));
        if (allowed_values.length() > 0) {
          res.append("\n");
          res.append(formatVerbosePropertyField(ALLOWED_VALUE_LABEL, allowed_values, width));
        }
          res.append("\n");
          // A non-empty default description is shown in place of the raw default value.
          res.append(formatVerbosePropertyField(DEFAULT_VALUE_LABEL,
                  default_description.length() > 0 ? default_description : default_value, width));
          res.append("\n");
          res.append(formatVerbosePropertyField(CURRENT_VALUE_LABEL, value, width));
          if (!relationString.isEmpty()) {
          res.append("\n");
              res.append(formatVerbosePropertyField(RELATIONS_LABEL, relationString, width));
          }
        if (it.hasNext()) {
          for (int i = 0; i < width; i++) {
            res.append("=");
          }
          res.append("\n");
        }
      }
      return res.toString();
    } catch (JSONException ex) {
      return new ZxResponseFormatter().format(info, isJSONOutput(), 8);
    }
  }

  /**
   * Prints label once and wraps value into lines of width minus the label length, indenting later
   * lines by that length. Breaks come at an embedded newline, else at the chunk's last space, else
   * hard at the width. Example: a 15-character label and width 20 leave 5 columns, so the value ab
   * cd efgh prints as ab, cd, efgh on three lines. An empty value gives just the label and a
   * newline.
   */
  private String formatVerbosePropertyField(String label, String value, int width) {
    StringBuilder sb = new StringBuilder(65536);
    sb.append(label);
    int pos = 0;
    int lineNumber = 0;
    int descriptionLabelLength = label.length();
    // A label at least as wide as width leaves width unchanged instead of zero or negative.
    if (width > descriptionLabelLength) {
      width -= descriptionLabelLength;
    }
    StringBuilder indentBuilder = new StringBuilder();
    for (int i = 0; i < descriptionLabelLength; i++) {
      indentBuilder.append(" ");
    }
    String indent = indentBuilder.toString();
    while (value.length() > pos) {
      if (lineNumber > 0) {
        sb.append("\n");
        sb.append(indent);
      }
      String line;
      int endLine;
      if (pos + width < value.length()) {
        line = value.substring(pos, pos + width);
        endLine = line.lastIndexOf(' ');
        if (endLine < 0) {
          endLine = line.length();
        }
      } else {
        line = value.substring(pos);
        endLine = line.length();
      }
      int newLineIndex = line.indexOf('\n');
      if (newLineIndex >= 0) {
        endLine = newLineIndex;
      }
      sb.append(line.substring(0, endLine));
      pos += endLine;
      // The space or newline at a break is dropped; a full-width cut drops nothing else.
      if (value.startsWith(" ", pos) || value.startsWith("\n", pos)) {
        pos++;
      }
      lineNumber++;
    }
    sb.append("\n");
    return sb.toString();
  }

  /**
   * One line per key of defaults: indent spaces, the key padded to tab characters, then value
   * (default). With tab 60 the key foo gets 57 spaces; keys longer than tab get none.
   */
  public String formatProperties(JSONObject info, int indent, int tab) throws Exception {
    try {
      String out = "\n";
      JSONObject response = info.getJSONObject("response");
      JSONObject properties = response.getJSONObject("properties");
      JSONObject defaults = response.getJSONObject("defaults");

      Iterator<String> it = defaults.keys();

      while (it.hasNext()) {
        String key = it.next();

        String value = properties.optString(key);
        String default_value = defaults.optString(key);
        for (int n = indent; n > 0; n--) {
          out = out + " ";
        }
        out = out + key;
        for (int n = key.length(); n < tab; n++) {
          out = out + " ";
        }
        out = out + value + " (" + default_value + ")\n";
      }
      return out;
    } catch (JSONException ex) {
      // If these reads throw JSONException, the reply is formatted generically instead.
      return new ZxResponseFormatter().format(info, isJSONOutput(), 8);
    }
  }

  @Override public String getCommandName() {
    return "getProperty";
  }

  @Override public String getDescription() {
    return "Get configuration properties";
  }
}
