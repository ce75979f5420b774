/*
 * Enables or disables backup for one class of service by editing the "${ZxBackup_Disabled}" marker
 * in its notes. Enabling removes the marker and disabling appends it. Bad input, lookup failures
 * and save failures are all returned as errors encoded into the response rather than thrown.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.COSNotSavedError;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.UnableToEnableDisableCOSBackupError;
import com.jalretia.lib.Error.UnableToFindCOSError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class DoEnableDisableCOSHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public DoEnableDisableCOSHandler(Provisioning provisioning) {
    mProvisioning = provisioning;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // A missing COSName defaults to null and is reported as COSNotSavedError.
    String COSName = context.getParameter("COSName",null);
    String sCOSSetting = context.getParameter("enableCOS");

    if (COSName == null)
      return encodeError(resp, new COSNotSavedError());

    // Only "enable" or "disable" are accepted, in any letter case; "Disable", for example, gives
    // COSSetting false.
    if (!sCOSSetting.equalsIgnoreCase("enable") &&
            !sCOSSetting.equalsIgnoreCase("disable"))
    {
      return encodeError(resp, new InvalidValueForParameter("enableCOS"));
    }

    Boolean COSSetting = sCOSSetting.equalsIgnoreCase("enable");

    Cos cos;
    try
    {
      // A lookup that throws and one that returns null both report UnableToFindCOSError.
      cos = mProvisioning.getCosByName(COSName);
    } catch (ZimbraException ex)
    {
      return encodeError(resp, new UnableToFindCOSError(COSName));
    }
    if (cos == null)
      return encodeError(resp, new UnableToFindCOSError(COSName));

    String notes = cos.getNotes();

    // Null notes are treated as empty so the marker checks and the append below work.
    if (notes == null)
      notes = "";

    if (COSSetting)
    {
      // replaceAll uses an escaped regex and drops every occurrence, but not the spaces around it:
      // "keep ${ZxBackup_Disabled}" becomes "keep ".
      if (notes.contains("${ZxBackup_Disabled}"))
        notes = notes.replaceAll("\\$\\{ZxBackup_Disabled\\}", "");
    } else
    {
      // The marker is appended only when absent, so repeated disables do not stack it. A space
      // separates it from existing text: "keep" becomes "keep ${ZxBackup_Disabled}".
      if (!notes.contains("${ZxBackup_Disabled}"))
      {
        notes += (notes.isEmpty() ? "${ZxBackup_Disabled}" : " ${ZxBackup_Disabled}");
      }
    }

    try
    {
      // Notes are saved even when unchanged; a save failure is reported with the exception's text.
      cos.setNotes(notes);
    } catch (ZimbraException sEx)
    {
      return encodeError(resp, new UnableToEnableDisableCOSBackupError(Utils.exceptionToString(sEx)));
    }
    resp.json().put("response", "Operation executed correctly");
    resp.setOk();

    return resp;
  }
}
