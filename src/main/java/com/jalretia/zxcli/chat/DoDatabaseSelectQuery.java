/*
 * Runs a select on the chat database through the ZxChat doDBSelect action and prints the result as
 * a fixed-width text table. exec fills the request from the schema and sends it. On success it
 * passes the reply to myFormat; otherwise the standard formatter prints the reply. In both cases
 * the reply then goes to the progress monitor and the exit code is 0.
 */
package com.jalretia.zxcli.chat;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

public class DoDatabaseSelectQuery extends ZxChatCommand
{
  public DoDatabaseSelectQuery(ZxCommand parent)
  {
    super(parent);
  }

  public ZxCLIParameter[] getSchema()
  {
    ZxCLIParameter[] schema = new ZxCLIParameter[]{
            new ZxCLIParameter("fields", "fields", false, String[].class).setDefaultValue("[all fields]"),
            new ZxCLIParameter("tables", "tables", false, String[].class).setDefaultValue("[show tables]"),
            new ZxCLIParameter("query",  "query", false, String.class),
            new ZxCLIParameter("verbose", "verbose", false, Boolean.class).setDefaultValue("false")
    };
    return schema;
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite chat dodbselect tables table1,table2" + "\n"
           + "Shows all fields from table1 and table2";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxChat");
    request.put("action", "doDBSelect");
    request.put("message", Boolean.valueOf(true));

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, this.getHost());
    if (info.getBoolean("ok")) {
      // The verbose flag is read back from the request after the parser filled it, and it defaults
      // to false.
      System.out.println(myFormat(info, request.optBoolean("verbose", false)));
    } else {
      ZxResponseFormatter formatter = new ZxResponseFormatter();
      System.out.println(formatter.format(info, this.isJSONOutput()));
    }
    ZxOperationProgressMonitor monitor = new ZxOperationProgressMonitor(this);
    monitor.monitorProgress("ZxChat", info);
    return 0;
  }

  private String myFormat(JSONObject info, boolean verbose)
  {
    String out = "";
    try {
      JSONObject response = info.getJSONObject("response");
      JSONArray columnNames = response.getJSONArray("columnNames");
      JSONArray rows = response.getJSONArray("mainArray");
      JSONArray t = response.getJSONArray("columnMaxLength");
      // columnMaxLength is offset by one from the columns: column k uses entry k + 1, so entry 0
      // is never read. The array needs at least one more entry than columnNames.
      Integer[] columnMaxLength = t.toArray(new Integer[t.length()]);

      if (verbose) {
        String submittedQuery = response.getString("submittedQuery");
        out += "Results for query:\n" + submittedQuery + "\n\n";
      }

      // each cell is padded to its column's maximum width plus three spaces
      for (int k = 0; k < columnNames.length(); k++)
      {
        Object col = columnNames.get(k);
        // Width example: with a maximum of 5 and the header "id", 5 + 3 - 2 = 6 spaces follow, so
        // the cell is 8 characters wide. When a value is longer than m + 3, reps is negative and
        // no space is added.
        int m = columnMaxLength[k + 1];

        out += col.toString();
        for(int i = 0, reps = (m + 3) - col.toString().length(); i < reps; ++i)
          out += " ";
      }
      out += "\n";

      // Each row is cast to JSONArray, and its own length decides how many cells are printed.
      for (Object row : rows) {
        JSONArray r = (JSONArray)row;
        for (int k = 0; k< r.length(); k++) {
          Object col = r.get(k);
          int m = columnMaxLength[k + 1];

          // Null cells print as "[null]", and their padding is computed from the length of that
          // text.
          if (col == null) col = "[null]";
          out += col.toString();
          for(int i = 0, reps = (m + 3) - col.toString().length(); i < reps; ++i)
            out += " ";
        }
        out += "\n";
      }
    }
    catch (JSONException e) {
      // A JSON error stops the formatting and appends the exception message to the text built so
      // far, so part of a table can come back together with the message.
      out += e.getMessage();
    }

    return out;
  }

  public String getCommandName()
  {
    return "doDBSelect";
  }

  public String getDescription()
  {
    return "Performs a 'select' query to the chat DB";
  }
}
