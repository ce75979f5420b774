/*
 * Base for request handlers: handle turns a context into a response, and the static helpers build
 * failure responses with "ok" false and the error's JSON under "exception" or "error". By default
 * a handler runs whether or not its module is enabled and refuses delegated admins; subclasses
 * override these.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;

public abstract class ZEPAPIHandler {
  public abstract ZEPAPIResponse handle(ZEPAPIContext ctx) throws ZxError, JSONException;

  public static ZEPAPIResponse encodeException(Throwable e) {
    // Any throwable is wrapped in UnknownException so it serializes like other errors.
    return encodeException(new UnknownException(e));
  }

  private static ZEPAPIResponse encodeException(ZxError err) {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("ok", false);
    resp.json().put("exception", err.toJSON());

    return resp;
  }

  public static ZEPAPIResponse encodeError(ZxError error) {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("ok", false);
    resp.json().put("error", error.toJSON());

    return resp;
  }

  @Deprecated
  public static ZEPAPIResponse encodeException(ZEPAPIResponse resp, ZxError err) {
    resp.json().put("ok", false);
    resp.json().put("exception", err.toJSON());

    return resp;
  }

  @Deprecated
  public static ZEPAPIResponse encodeException(ZEPAPIResponse resp, Throwable e) {
    return encodeException(new GenericError(e));
  }

  public boolean needsModuleEnabled() {
    return false;
  }

  public boolean allowDelegatedAdmin(ZEPAPIContext ctx) {
    return false;
  }

  @Deprecated
  public static ZEPAPIResponse encodeError(ZEPAPIResponse resp, ZxError error) {
    resp.json().put("ok", false);
    resp.json().put("error", error.toJSON());

    return resp;
  }
}
