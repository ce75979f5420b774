/*
 * Does the same pruning as the account variant, but for a distribution list. It keeps only
 * allowed-sender entries that are still the list's name or aliases, and then removes the requested
 * ones. The list is then updated with the result. It runs only on Zimbra 8 or later and otherwise
 * returns an empty, non-OK response. Any exception, including a failed lookup or a malformed
 * aliases array, becomes UnableToDeleteDelegatedAccount.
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

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraVersion;

public class DoRemoveAllowedAliasesForDistributionListHandler extends ZEPAPIHandler
{
    private Provisioning mProvisioning;

    @Inject
    public DoRemoveAllowedAliasesForDistributionListHandler(Provisioning provisioning)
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
                String targetID = context.getParameter("targetID", "");
                JSONArray jsonAliases = context.getJSONArray("aliases");
                // The JSON array is copied into a List of Strings, so removeAll below compares
                // plain address strings.
                List<String> aliases = new ArrayList<String>(Arrays.asList(jsonAliases.toArray(new String[jsonAliases.length()])));

                DistributionList distributionList = mProvisioning.getDistributionListById(targetID);
                
                Collection<String> delegatedAliases = new ArrayList<String>(distributionList.getPrefAllowAddressForDelegatedSender());
                Collection<String> distributionListAlias = new ArrayList<String>(distributionList.getAliases());
                // The list's own name is always kept as an allowed address, and it is added only
                // if the aliases do not already contain it.
                if (!distributionListAlias.contains(distributionList.getName())) {
                    distributionListAlias.add(distributionList.getName());
                }
                // Order matters. retainAll first discards stale addresses, then removeAll drops
                // the requested ones. For example, with [dl@x, al@x, gone@y], the name dl@x, the
                // alias al@x and the request [al@x], the result is [dl@x].
                delegatedAliases.retainAll(distributionListAlias);
                delegatedAliases.removeAll(aliases);
                // The pruned collection replaces the stored value as a whole.
                distributionList.setPrefAllowAddressForDelegatedSender(delegatedAliases);

                return resp.setOk();
            }
            catch (Exception e)
            {
                // Every exception maps to the same error type. The original's stack trace is kept
                // on it and logged at debug level.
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
