/*
 * Clears the item cache of every account's mailbox, walking each domain from Provisioning and each
 * account in it, then answers with a JSON object whose response holds clearCache set to Ok.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class ClearCacheHandler extends ZEPAPIHandler {

  private final MailboxManager mMailboxManager;
  private final Provisioning mProvisioning;

  @Inject
  public ClearCacheHandler(MailboxManager mailboxManager, Provisioning provisioning) {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // An exception from any lookup or clear leaves the loop at once, so earlier mailboxes stay
    // cleared, later ones are untouched and no Ok response is sent.
    for(Domain domain : mProvisioning.getAllDomains())
    for(Account account : mProvisioning.getAllAccounts(domain)){
      mMailboxManager.getMailboxByAccount(account).clearItemCache();
    }
    resp.json().put("response", new JSONObject().put("clearCache", "Ok"));
    return resp.setOk();
  }
}
