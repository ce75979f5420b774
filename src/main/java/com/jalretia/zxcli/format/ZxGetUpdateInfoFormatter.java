/*
 * Hands lastUpdate to ZxCLIUtils.resolveDates, then renders the reply with ZxResponseFormatter.
 * The indent argument is ignored and indent 0 is always used.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.utils.ZxCLIUtils;

public class ZxGetUpdateInfoFormatter implements ZxFormatter
{
  @Override
  public String format(JSONObject obj, boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(JSONObject obj, boolean jsonOutput, int indent) {
    String[] datekeyList = {"lastUpdate"};
    ZxCLIUtils.resolveDates(obj, datekeyList, jsonOutput);
    ZxResponseFormatter formatter = new ZxResponseFormatter();
    return formatter.format(obj, jsonOutput);
  }
}
