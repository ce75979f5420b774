/*
 * Describes one command-line parameter: its local name, the key it is stored under in the request
 * JSON, whether it is mandatory, its Java type, and an optional default and example. The setters
 * return this so the calls can be chained inside schema arrays. applyValue converts a raw argument
 * with the supplied parser and puts the result into the request under the remote name.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.parsing.parameter.ZxParameterParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ZxCLIParameter {
  private final String mName;
  private final String mRemoteName;
  private final boolean mMandatory;
  private final Class mType;
  private String mPersonalizedExample;
  private String mDefaultValue = "";
  /**
   * Default examples keyed by type; for a type missing here with no custom example, getExample
   * returns "".
   */
  private static final Map<Class, String> mDefaultExamples = new HashMap<>();

  static {
    mDefaultExamples.put(Boolean.class, "true|false");
    mDefaultExamples.put(Date.class, "\"dd/MM/yyyy HH:mm:ss\"");
  }

  public ZxCLIParameter(String name, String remoteName, boolean mandatory, Class type) {
    mName = name;
    mRemoteName = remoteName;
    mMandatory = mandatory;
    mType = type;
    mPersonalizedExample = null;
  }

  public ZxCLIParameter setDefaultValue(String defaultValue) {
    mDefaultValue = defaultValue;
    return this;
  }

  public String getDefaultValue() {
    return mDefaultValue;
  }

  public boolean isMandatory() {
    return mMandatory;
  }

  public String getName() {
    return mName;
  }

  public String getRemoteName() {
    return mRemoteName;
  }

  /**
   * A custom example takes precedence over the type default. For String[] a marker is appended, so
   * example "a" becomes "a[,...]".
   */
  public String getExample() {
    if (mPersonalizedExample != null) {
      return mType.equals(String[].class) ? (mPersonalizedExample + "[,...]") : mPersonalizedExample;
    }
    String ret = mDefaultExamples.get(mType);
    return (ret == null) ? "" : ret;
  }

  public String getDescription() {
    return "No description available yet";
  }

  public Class getType() {
    return mType;
  }

  public ZxCLIParameter setExample(String example) {
    mPersonalizedExample = example;
    return this;
  }

  /**
   * Array types split the argument on commas and convert each piece with the component type; for
   * example, Integer[] with "1,2,3" becomes a JSON array of three values. For arrays the key is
   * set only after every piece converts, so an error from the parser leaves the request without
   * that key.
   */
  public void applyValue(ZxParameterParser parameterParser, JSONObject obj, String parameter) throws InvalidSyntaxError {
    if (mType.isArray()) {
      String[] params = parameter.split(",");
      Class subType = mType.getComponentType();
      JSONArray array = new JSONArray();
      for (String par : params) {
        Object value = parameterParser.getValue(subType, par);
        array.put(value);
      }
      obj.put(mRemoteName, array);
    } else {
      obj.put(mRemoteName, parameterParser.getValue(mType, parameter));
    }
  }
}
