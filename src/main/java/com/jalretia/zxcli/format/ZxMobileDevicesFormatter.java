/*
 * Rewrites each device's lastSeen and firstSeen millisecond timestamps as readable text inside the
 * reply itself, then renders it with ZxResponseFormatter. JSON output therefore carries the text
 * dates too.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZxMobileDevicesFormatter implements ZxFormatter
{

  @Override
  public String format(JSONObject obj, boolean jsonOutput)
  {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(JSONObject obj, boolean jsonOutput, int indent)
  {
    // Any failure, such as a missing field, is swallowed. Devices converted before it keep their
    // text dates and the rest stay numeric.
    try {
      if (obj.optBoolean("ok", false)) {
        JSONObject response = obj.getJSONObject("response");
        JSONArray array = response.getJSONArray("devices");

        // The pattern gives weekday, day, month and year, then 'at' and a 24-hour time, in the
        // default locale and time zone.
        DateFormat df = new SimpleDateFormat("EEE dd MMM yyyy 'at' HH:mm:ss");

        for (int i = 0; i < array.length(); i++) {
          Date lastSeen = new Date(array.getJSONObject(i).getLong("lastSeen"));
          array.getJSONObject(i).put("lastSeen", df.format(lastSeen));

          Date firstSeen = new Date(array.getJSONObject(i).getLong("firstSeen"));
          array.getJSONObject(i).put("firstSeen", df.format(firstSeen));
        }
      }
    }
    catch (Exception e) {}

    ZxResponseFormatter formatter = new ZxResponseFormatter();
    return formatter.format(obj, jsonOutput);
  }
}
