/*
 * Contract for a module that serves ZxLink requests addressed to the name getModuleName returns.
 */
package com.jalretia.lib;

import com.jalretia.lib.json.JSONObject;

public interface ZELinkAPI
{
  public abstract void execZxLink(ZELinkStream stream, JSONObject request)
    throws Exception;

  public abstract String getModuleName();
}
