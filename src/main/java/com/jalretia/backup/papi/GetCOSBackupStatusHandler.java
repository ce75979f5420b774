/*
 * Reports, for one class of service or all of them, whether backup is enabled. A class counts as
 * "Disabled" when its notes contain the marker "${ZxBackup_Disabled}" and "Enabled" otherwise,
 * including when it has no notes. The result is a map from class name to status. Delegated admins
 * may call it, and needsModuleEnabled returns false.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindCOSError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetCOSBackupStatusHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetCOSBackupStatusHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // A HashMap keyed by name, so the order of entries in the reply is not fixed.
    HashMap<String, String> cosList = new HashMap<String, String>();

    List<Cos> serverCosList = new LinkedList<Cos>();
    String COSName = context.getParameter("COSName", "all");

    try
    {
      // "all" is matched without regard to case, so "ALL" also selects every class.
      if(COSName.equalsIgnoreCase("all"))
      {
        serverCosList = mProvisioning.getAllCos();
      }
      else {
        Cos cos = mProvisioning.getCosByName(COSName);
        if (cos == null)
        {
          return encodeError(resp, new UnableToFindCOSError(COSName));
        }
        serverCosList.add(cos);
      }

      String cosNotes = "";

      for (Cos cos : serverCosList)
      {
        if (cos == null)
        {
          // skip null entries in the COS list
          continue;
        }

        cosNotes = cos.getNotes();

        if(cosNotes != null) {
          // Notes such as "x ${ZxBackup_Disabled} y" give "Disabled"; any notes without the marker
          // give "Enabled".
          cosList.put(cos.getName(), cosNotes.contains("${ZxBackup_Disabled}") ? "Disabled" : "Enabled");
        }
        else
        {
          cosList.put(cos.getName(), "Enabled");
        }
      }
    }
    catch (ZimbraException ex)
    {
      // A provisioning failure discards any statuses already gathered and returns the encoded
      // exception.
      return encodeException(resp, ex);
    }

    resp.json().put("response", new JSONObject().put("cosList", cosList));

    resp.setOk();
    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return true;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
