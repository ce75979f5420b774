/*
 * Base for per-module "getAllOperations" commands. It asks the core module for every running and
 * queued operation on the target host. It then keeps only the operations whose "module" field
 * equals the subclass's module name and formats the whole reply. The parser copies the schema's
 * verbose flag into the request as showHiddenOperations, defaulting to false.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.core.GetAllOperations;
import com.jalretia.zxcli.format.ZxFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

import java.util.Iterator;

public abstract class GetAllModuleOperations extends GetAllOperations {

  public GetAllModuleOperations(ZxCommand parent, ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] schema = {
      new ZxCLIParameter("verbose", "showHiddenOperations", false, Boolean.class)
          .setDefaultValue("false")
    };

    return schema;
  }

  @Override
  public String getDescription() {
    return "Displays all running and queued operations";
  }

  @Override
  public int exec(String[] args) throws Exception {
    JSONObject request = new JSONObject();
    request.put("module", "ZxCore");
    request.put("action", "getAllOperations");
    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);

    JSONObject info = getCommandExecutor().doRequest(request, getHost());
    JSONObject operations = info.getJSONObject("response");
    // With --host the reply is nested: the operations are in the reply of the server named, when it answered.
    if (info.optBoolean("nested", false) && operations.getJSONObject(getHost()).has("response"))
      operations = operations.getJSONObject(getHost()).getJSONObject("response");
    // The filtering edits in place the array reached from info, which is the object handed to the
    // formatter. An entry with no "module" field compares as "" and is removed unless the module
    // name is also empty.
    Iterator<Object> iterator = operations.getJSONArray("operationList").iterator();
    while(iterator.hasNext()) {
      JSONObject operation = (JSONObject) iterator.next();
      if(!operation.optString("module", "").equals(getModuleName()))
        iterator.remove();
    }

    ZxFormatter responseFormatter = getFormatter();
    System.out.println(responseFormatter.format(info, isJSONOutput()));
    return 0;
  }

  @Override
  public String getCommandName() {
    return "getAllOperations";
  }
}
