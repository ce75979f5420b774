/*
 * Prints item search results as one text block per entry of mainArray, with an interactive
 * confirmation before long listings. Failed replies go to ZxResponseFormatter. On success
 * jsonOutput is not consulted, so text is returned either way.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ZxDoItemSearchFormatter implements ZxFormatter {

  private static final int MAX_ENTRES = 100;

  @Override
  public String format(JSONObject obj, boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(JSONObject obj, boolean jsonOutput, int indent) {
    if (obj.optBoolean("ok")) {
      return myFormat(obj);
    }
    else {
      ZxResponseFormatter formatter = new ZxResponseFormatter();
      return formatter.format(obj, jsonOutput);
    }
  }

  private String myFormat(JSONObject obj)
  {
    String ret = "";
    try {

      JSONArray mainArray = obj.getJSONArray("mainArray");
      int size = mainArray.size();

      ret += "Items found: " + size + "\n\n";
      // More than MAX_ENTRES items prompts on standard output and blocks reading a line from
      // standard input: 101 items ask, 100 do not. End of input returns an empty result.
      if (size > MAX_ENTRES) {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Display all " + size + " results? [yes/NO] ");
        String userInput = br.readLine();
        if (userInput == null)
          return "";

        // Any answer other than yes/y returns an empty string
        if (!userInput.equalsIgnoreCase("yes") && !userInput.equalsIgnoreCase("y")) {
          return "";
        }
      }

      for (int i = 0; i < size; ++i) {
        JSONObject itemObject = mainArray.getJSONObject(i);

        ret += "Item ID   : " + itemObject.getString("itemId") + "\n";

        String name = itemObject.getString("itemOwner");
        String id = itemObject.getString("itemOwnerId");
        // The owner id is shown only when it differs from the owner name.
        if (!name.equals(id)) {
          ret += "Item Owner: " + name + " [" + "id = " + id + "]\n";
        } else {
          ret += "Item Owner: " + name + "\n";
        }

        String itemName = itemObject.getString("itemName");
        if (itemName != null) {
          ret += "Item Name:  " + itemObject.getString("itemName") + "\n";
        }

        ret += "Item State: " + (itemObject.getBoolean("deleted") ? "deleted" : "not deleted") + "\n";
        ret += "Item Type : " + itemObject.getString("itemType") + "\n";
        ret += "Item Date : " + itemObject.getString("itemDate") + "\n";
        ret += "Item File : " + itemObject.getString("itemFile") + "\n";

        // Skip missing or "null" metadata
        String metadata = itemObject.getString("metadata");
        if (metadata != null && !metadata.equals("null")) {
          ret += "Metadata:   " + metadata + "\n\n";
        }
        else {
          // The metadata branch also ends with a blank line, so every item block is followed by
          // one empty line.
          ret += "\n";
        }
      }
    }
    catch (JSONException e) {
      // A parse or read failure returns only the exception text, dropping the items already built.
      return e.toString();
    }
    catch (IOException e) {
      return e.toString();
    }
    return ret;
  }
}
