/*
 * Reports whether an account is present in the backup, optionally as of a point in time. It passes
 * accountName and the optional date to the resource manager's hasBAccount and returns the boolean
 * under "accountFound".
 */
package com.jalretia.backup.papi;

import com.jalretia.backup.BackupModule;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.Date;

public class HasAccountHandler extends ZEPAPIHandler
{
  public HasAccountHandler()
  {
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String accountName = context.getParameter("accountName");
    // The literal string "null" is the default and means no date is passed. Otherwise the value is
    // read as epoch milliseconds, and non-numeric text throws NumberFormatException.
    final String dateStr = context.getParameter("date", "null");

    Date date = null;

    if (!dateStr.equals("null"))
    {
      date = new Date(new Long(dateStr));
    }

    boolean found = BackupModule.getResourceManager().hasBAccount(accountName, date);

    resp.json()
      .put("response",
           new JSONObject()
             .put("accountFound",
                  Boolean.valueOf(found)));

    return resp.setOk();
  }
}
