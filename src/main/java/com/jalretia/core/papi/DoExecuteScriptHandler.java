/*
 * The interpreter is built from the scriptFile parameter and executed synchronously. The response
 * is marked ok only after execute returns.
 */
package com.jalretia.core.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.utils.ScriptInterpreter;

import java.io.IOException;

/**
 * Handler responsible to execute the automation script
 */
public class DoExecuteScriptHandler extends ZEPAPIHandler
{
  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String scriptPath = context.getParameter("scriptFile");
    ScriptInterpreter interpreter = new ScriptInterpreter(scriptPath);
    try
    {
      interpreter.execute();
    }
    catch(IOException e)
    {
      // Only IOException is encoded into the response. Any other exception from the interpreter
      // propagates out of handle.
      return encodeException(resp, e);
    }

    resp.setOk();

    return resp;
  }
}
