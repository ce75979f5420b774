/*
 * Flips the HSM-on-NE setting in PowerstoreProperties and reports the new state. It reads the
 * current flag, negates it, writes it back as "true" or "false" under ZxPowerstore_EnableHsmOnNe,
 * and returns a message naming the resulting state.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.powerstore.properties.PowerstoreProperties;

public class DoToggleHSMOnNEHandler extends ZEPAPIHandler
{
  private final PowerstoreProperties mPowerstoreProperties;

  @Inject
  public DoToggleHSMOnNEHandler(PowerstoreProperties powerstoreProperties)
  {
    mPowerstoreProperties = powerstoreProperties;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // isEnabled holds the value after the flip. For example, false before the call writes "true"
    // and the reply says HSM "is" enabled.
    boolean isEnabled = !mPowerstoreProperties.isHSMEnabledOnNE();
    mPowerstoreProperties.get("ZxPowerstore_EnableHsmOnNe").set(String.valueOf(isEnabled));

    resp.json().put("response",new JSONObject().put("message","HSM "+(isEnabled ? "is" : "is not")+" enabled now on Zimbra NE."));
    return resp.setOk();
  }
}
