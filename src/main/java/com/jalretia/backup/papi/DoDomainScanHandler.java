/*
 * Answers every doDomainScan request with an InvalidCommandError encoded into the response. It
 * reads no parameters and starts no operation.
 */
package com.jalretia.backup.papi;

import com.jalretia.lib.Error.InvalidCommandError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;

public class DoDomainScanHandler extends ZEPAPIHandler
{
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    return encodeError(resp, new InvalidCommandError("doDomainScan"));
  }
}
