/*
 * Wraps the JSON body of an API response; the setters write keys into it and return this for
 * chaining. toString sends the body unless writeHack has set a raw string, which then replaces it
 * entirely.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class ZEPAPIResponse {
  protected JSONObject mResponse = new JSONObject();
  protected String     mHackString = null;
  private String mId;

  public void set(JSONObject obj) {
    mResponse = obj;
  }

  public ZEPAPIResponse setOk() {
    mResponse.put("ok", true);
    return this;
  }

  public ZEPAPIResponse setOk(boolean ok) {
    mResponse.put("ok", ok);
    return this;
  }

  public boolean getOk() throws JSONException {
    return mResponse.getBoolean("ok");
  }

  public ZEPAPIResponse setMessage(String msg) {
    mResponse.put("message", msg);
    return this;
  }

  public JSONObject json() {
    return mResponse;
  }

  public void writeHack(String hackString) {
    mHackString = hackString;
  }

  @Override
  public String toString() {
    if( mHackString != null )
      return mHackString;

    return mResponse.toString();
  }

  static ZEPAPIResponse fromError(ZxError exception) {
    return ZEPAPIHandler.encodeError( exception );
  }

  public static ZEPAPIResponse fromException(Throwable exception) {
    return ZEPAPIHandler.encodeException( exception );
  }

  public ZEPAPIResponse setResponse(JSONObject obj) {
    mResponse.put("response", obj);
    return this;
  }

  /**
   * The id is kept both in the body and in a field; set replaces the body but leaves the field.
   */
  public ZEPAPIResponse setId(String id) {
    mResponse.put("id", id);
    mId = id;
    return this;
  }

  public String getId() {
    return mId;
  }
}
