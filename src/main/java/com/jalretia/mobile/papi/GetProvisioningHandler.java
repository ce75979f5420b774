/*
 * Reads mobile policy attributes from a class of service or an account and returns them as one
 * JSON object. The keys come from SetProvisioningHandler.keyMap, and its labelMap turns numeric
 * values into labels. An optional "key" narrows the output to matching entries. Printed names drop
 * the common policy prefix, and unset attributes show as "[no value]".
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.MultipleChoice;

import org.openzal.zal.Entry;
import org.openzal.zal.Provisioning;

public class GetProvisioningHandler extends ZEPAPIHandler
{
  private static final String NO_VALUE = "[no value]";

  private final Provisioning mProvisioning;

  @Inject
  public GetProvisioningHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context )
      throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    String targetType = context.getParameter("targetType");
    String targetStr = context.getParameter("target");
    String key = context.getParameter("key", null);
    JSONObject obj = new JSONObject();
    try {
      Entry target = getTarget(targetStr, targetType);
      // The existence check is exact, while the loop below compares ignoring case, so the key must
      // match a map key exactly to get past here.
      if (key != null && !SetProvisioningHandler.keyMap.containsKey(key)) {
        return encodeError(resp,  new KeyNotFoundError(key));
      }
      for (String k : SetProvisioningHandler.keyMap.keySet()) {
        if (!(key == null || k.equalsIgnoreCase(key))) continue;
        String printKey = k;
        // A key made of the prefix plus "X" prints as "X"; keys without the prefix print
        // unchanged.
        if (printKey.startsWith("zimbraMobilePolicy")) printKey = printKey.substring("zimbraMobilePolicy".length());
        // getAttr returns NO_VALUE when the attribute is unset, so a missing value is detected by
        // comparing strings and needs no null check.
        String attrValue = target.getAttr(k, NO_VALUE);
        if (attrValue.equals(NO_VALUE)) {
          obj.put(printKey, NO_VALUE);
        } else if (SetProvisioningHandler.labelMap.containsKey(k)) {
          MultipleChoice mc = SetProvisioningHandler.labelMap.get(k);
          try {
            // A numeric value is mapped to its label, with the raw string as fallback, and a
            // non-numeric stored value is printed as it is.
            obj.put(printKey, mc.getLabelFromValue(Integer.parseInt(attrValue), attrValue));
          } catch (NumberFormatException e) {
            obj.put(printKey, attrValue);
          }
        } else {
          obj.put(printKey, attrValue);
        }
      }
    } catch (Exception e) {
      return encodeException(resp, e);
    }
    resp.json().put("response", obj);
    return resp.setOk();
  }

  /**
   * Accepts "cos" or "account" in any case and looks the target up by name or id. An unknown type
   * or a missing entry throws an exception with a message, which handle encodes as an error.
   */
  private Entry getTarget(String targetStr, String targetType) throws Exception {
    Entry entry;
    if (targetType.equalsIgnoreCase("cos")) {
      entry = ZEUtils.getCosByNameOrId(mProvisioning, targetStr);
    } else if (targetType.equalsIgnoreCase("account")) {
      entry = ZEUtils.getAccountByNameOrId(mProvisioning, targetStr);
    } else {
      throw new Exception("Invalid target type '" + targetType + "'.");
    }
    if (entry == null) {
      throw new Exception("Cannot find " + targetType + " " + targetStr);
    }
    return entry;
  }
}
