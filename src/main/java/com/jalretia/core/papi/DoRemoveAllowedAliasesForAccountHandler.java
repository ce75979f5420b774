/*
 * Removes the requested addresses from an account's allowed-for-delegated-sender list. At the same
 * time it drops any entries that are no longer the account's own name or aliases. The work runs
 * only on Zimbra 8 or later, and on older versions an empty response is returned without setOk.
 * Any failure during the update is reported as UnableToDeleteDelegatedAccount.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToDeleteDelegatedAccount;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraVersion;

public class DoRemoveAllowedAliasesForAccountHandler extends ZEPAPIHandler
{
    private Provisioning mProvisioning;

    @Inject
    public DoRemoveAllowedAliasesForAccountHandler(Provisioning provisioning)
    {
        mProvisioning = provisioning;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        if (ZimbraVersion.current.isAtLeast(8))
        {
            try
            {
                // A missing targetID becomes the empty string. The lookup below then fails and
                // lands in the catch block.
                String targetID = context.getParameter("targetID", "");
                JSONArray jsonAliases = context.getJSONArray("aliases");
                List<String> aliases = new ArrayList<String>(Arrays.asList(jsonAliases.toArray(new String[jsonAliases.length()])));

                Account account = mProvisioning.getAccountById(targetID);

                // The list is copied so that retainAll and removeAll change a local collection.
                // The account is only changed by the setter call.
                Collection<String> delegatedAliases = new ArrayList<String>(account.getPrefAllowAddressForDelegatedSender());

                Collection<String> accountAliases = new ArrayList<String>(account.getAliases());
                // The primary name counts as a valid own address. It is added only when absent, so
                // the list holds no duplicate.
                if (!accountAliases.contains(account.getName())) {
                    accountAliases.add(account.getName());
                }
                // Entries are first limited to current own addresses, then the requested ones are
                // dropped. Suppose the list is [a@x, b@x, old@y], the name is a@x, the aliases are
                // [b@x] and the request is [b@x]. Retaining gives [a@x, b@x] and removing gives
                // [a@x]. removeAll drops every copy of a requested address.
                delegatedAliases.retainAll(accountAliases);
                delegatedAliases.removeAll(aliases);
                account.setPrefAllowAddressForDelegatedSender(delegatedAliases);

                return resp.setOk();
            }
            catch (Exception e)
            {
                // Only the stack trace of the original exception is copied onto the new error. It
                // is logged at debug level before being encoded.
                UnableToDeleteDelegatedAccount unableToDeleteDelegatedAccount = new UnableToDeleteDelegatedAccount();
                unableToDeleteDelegatedAccount.setStackTrace(e.getStackTrace());
                ZELog.core.debug(unableToDeleteDelegatedAccount.toString());
                return encodeError(unableToDeleteDelegatedAccount);
            }
        }
        return resp;
    }

    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext context)
    {
        return true;
    }
}
