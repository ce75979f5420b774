/*
 * Visitor that builds one JSON object per visited domain and appends it to an array, while summing
 * regular accounts across all domains. For each domain it runs a fresh CountAccountVisitor through
 * Provisioning.visitDomain. It copies that visitor's counts into the object and adds the domain's
 * distribution-list count. After the visit, getDomainArray returns the array and
 * getNumGlobalAccount returns the regular-account total.
 */
package com.jalretia.core;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class DomainsStatVisitor implements SimpleVisitor<Domain> {
    private final Provisioning mProvisioning;
    private int mNumGlobalAccount;
    private JSONArray           mDomainArray;

    public DomainsStatVisitor(final Provisioning provisioning) {
        mNumGlobalAccount = 0;
        mDomainArray = new JSONArray();
        mProvisioning = provisioning;
    }

    @Override
    public void visit(final Domain domain) throws ZimbraException {
        final JSONObject domainObj = new JSONObject();
        domainObj.put("name", domain.getName());

        String type = "N";
        // "A" marks a domain that has an alias target id; every other domain is "N".
        if (domain.getDomainAliasTargetId() != null) {
            type = "A";
        }
        domainObj.put("type", type);

        // A new counter is used for each domain, so the counts in one domain's object never
        // include accounts from a previously visited domain.
        final CountAccountVisitor countAccountVisitor = new CountAccountVisitor();
        mProvisioning.visitDomain(countAccountVisitor, domain);
        int numAccount         = countAccountVisitor.getNumAccount();
        int numExternalAccount = countAccountVisitor.getNumExternalAccount();
        int numCalResource     = countAccountVisitor.getNumCalResource();
        int numSystemResource  = countAccountVisitor.getNumSystemResource();
        int numAccountAlias    = countAccountVisitor.getNumAccountAlias();

        // The global total adds only regular accounts; external accounts, resources and aliases
        // are excluded.
        mNumGlobalAccount += numAccount;

        domainObj.put("numAccount"        , numAccount);
        domainObj.put("numExternalAccount", numExternalAccount);
        domainObj.put("numSystemResource" , numSystemResource);
        domainObj.put("numCalResource"    , numCalResource);
        domainObj.put("numAlias"          , numAccountAlias);

        // The distribution-list count comes from a separate provisioning call, not from the
        // account visitor.
        int numDistList = mProvisioning.getAllDistributionLists(domain).size();

        domainObj.put("numDistributionList", numDistList);
        mDomainArray.put(domainObj);
    }

    /**
     * Returns the array the visitor keeps appending to, with objects in visit order.
     */
    public JSONArray getDomainArray() {
        return mDomainArray;
    }

    public int getNumGlobalAccount() {
        return mNumGlobalAccount;
    }
}
