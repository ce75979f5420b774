/*
 * Converts JSON files and byte arrays to and from the project's JSONArray and JSONObject types,
 * and turns JSON attribute objects into plain maps. Reading uses two ObjectReader instances built
 * once at class load from a Jackson ObjectMapper with the json.org module registered. Any parse
 * failure is rewrapped as a JSONException that keeps the original exception as its cause. Writing
 * stores the UTF-8 bytes of toString and replaces any existing file. The two attribute helpers
 * share one conversion rule: string values are kept as they are, and every other value is read as
 * an array of strings.
 */
package com.jalretia.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonUtils
{
  static final public ObjectReader sJSONArrayReader;
  static final public ObjectReader sJSONObjectReader;

  static {
    // The module is registered before the reader calls, so both readers are created with it.
    ObjectMapper om = new ObjectMapper();

    om.registerModule(new JsonOrgModule());
    sJSONArrayReader = om.reader(JSONArray.class);
    sJSONObjectReader = om.reader(JSONObject.class);
  }

  /**
   * Builds a new JSONObject from the original and the full list of its names, so every top-level
   * key of origObj is carried over.
   */
  static public JSONObject cloneJSONObject(final JSONObject origObj) throws JSONException
  {
    return new JSONObject(origObj, origObj.getNames());
  }

  static public JSONArray readJSONArray(File jsonFilePath) throws JSONException
  {
    // File.length() is 0 both for an empty file and for a missing one, so exists() tells them
    // apart: an existing empty file yields an empty JSONArray, and a missing file raises a
    // JSONException.
    if (jsonFilePath.length() == 0)
    {
      if( jsonFilePath.exists() )
      {
        return new JSONArray();
      }
      else
      {
        throw new JSONException("Error reading JSON file: doesn't exists: " + jsonFilePath.getAbsolutePath());
      }
    }

    try
    {
      return sJSONArrayReader.readValue(jsonFilePath);
    }
    catch (final Exception ex)
    {
      JSONException newEx = new JSONException("Error reading JSON file: " + jsonFilePath.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
  }

  static public JSONArray readJSONArray(byte[] data) throws JSONException
  {
    // An empty byte array is treated as an empty list instead of being passed to the parser; a
    // non-empty one that fails to parse is rewrapped in a JSONException.
    if (data.length > 0)
    {
      try
      {
        return sJSONArrayReader.readValue(data);
      }
      catch (final Exception ex)
      {
        JSONException newEx = new JSONException("Error reading JSON file");
        newEx.initCause(ex);
        throw newEx;
      }
    }
    else
    {
      return new JSONArray();
    }
  }

  /**
   * Unlike readJSONArray, there is no empty-input shortcut here, so an empty array goes straight
   * to the reader and any failure it reports surfaces as a JSONException.
   */
  static public JSONObject readJSONObject(byte[] data) throws JSONException
  {
    try
    {
      return sJSONObjectReader.readValue(data);
    }
    catch (final Exception ex)
    {
      JSONException newEx = new JSONException("Error reading JSON file");
      newEx.initCause(ex);
      throw newEx;
    }
  }

  static public JSONObject readJSONObject(File file) throws JSONException
  {
    try
    {
      return sJSONObjectReader.readValue(file);
    }
    catch (final Exception ex)
    {
      JSONException newEx = new JSONException("Error reading JSON file: " + file.getAbsolutePath());
      newEx.initCause(ex);
      throw newEx;
    }
  }

  static public void writeJSONArray(File file, JSONArray array) throws IOException
  {
    // Missing parent directories are created first; the path must have a parent component, because
    // getParentFile() returns null for a bare file name.
    file.getParentFile().mkdirs();
    FileOutputStream jsonFileWriter = new FileOutputStream(file);
    try
    {
      jsonFileWriter.write(array.toString().getBytes("UTF-8"));
    }
    finally
    {
      // The stream is closed in finally, so it is released even when the write fails.
      jsonFileWriter.close();
    }
  }

  static public void writeJSONObject(File file, JSONObject object) throws IOException
  {
    file.getParentFile().mkdirs();
    FileOutputStream jsonFileWriter = new FileOutputStream(file);
    try
    {
      jsonFileWriter.write(object.toString().getBytes("UTF-8"));
    }
    finally
    {
      jsonFileWriter.close();
    }
  }

  /**
   * Keeps only keys that appear in whitelist, compared by exact string match with a linear scan
   * per key. Example: {"cn":"Ann","mail":["a","b"],"uid":"7"} with whitelist ["cn","mail"] gives
   * cn -> "Ann" and mail -> String[]{"a","b"}, and uid is dropped.
   */
  static public  Map<String,Object> extractAttrMap(JSONObject jsonAttrs, String[] whitelist) throws JSONException
  {
    Map<String,Object> attrs = new HashMap<String,Object>();

    Iterator<String> keysIter = jsonAttrs.keys();
    while (keysIter.hasNext()) {
      boolean found = false;
      String key = keysIter.next();
      for (int n = 0; n < whitelist.length; n++) {
        if (key.equals(whitelist[n])) {
          found = true;
          break;
        }
      }
      if (!found) continue;

      Object obj = jsonAttrs.get(key);
      if (obj instanceof String) {
        attrs.put(key, obj);
      }
      else {
        // Any non-string value is read with getJSONArray, so each kept attribute must be a string
        // or an array whose elements getString can read.
        JSONArray array = jsonAttrs.getJSONArray(key);
        String[] valList = new String[array.length()];
        for (int n = 0; n < array.length(); n++) {
          valList[n] = array.getString(n);
        }
        attrs.put(key, valList);
      }
    }
    return attrs;
  }

  /**
   * Works the other way round from extractAttrMap: keys found in whitelist are skipped and all
   * others are copied. The result starts as a copy of newAttrMap, which itself is not modified,
   * and JSON values overwrite entries that have the same key. Example: newAttrMap {a:"1", c:"3"},
   * jsonAttrs {a:"2", b:["x"]} and whitelist [b] give {a:"2", c:"3"}.
   */
  static public Map<String, Object> makeAttrMap(Map<String, Object> newAttrMap, JSONObject jsonAttrs, Collection<String> whitelist) throws JSONException {
    Map<String, Object> attrs = new HashMap<String, Object>(newAttrMap);

    Iterator<String> keysIter = jsonAttrs.keys();
    while (keysIter.hasNext()) {
      boolean found = false;
      String key = keysIter.next();
      for (String string : whitelist) {
        if (key.equals(string)) {
          found = true;
          break;
        }
      }
      if (found) continue;

      Object obj = jsonAttrs.get(key);
      if (obj instanceof String) {
        attrs.put(key, obj);
      }
      else {
        JSONArray array = jsonAttrs.getJSONArray(key);
        String[] valList = new String[array.length()];
        for (int n = 0; n < array.length(); n++) {
          valList[n] = array.getString(n);
        }
        attrs.put(key, valList);
      }
    }
    return attrs;
  }

  /**
   * Copies the elements into a String array sized to the array's length.
   */
  static public String[] jsonArrayToArray(JSONArray jsonArray)
  {
    return jsonArray.toArray(new String[jsonArray.length()]);
  }
}
