/*
 * Collects the attributes of every distribution list in the selected domains, with one container
 * per list. A null or empty domain filter selects every given domain; otherwise only domains whose
 * names are in the filter are used. getContainers returns an empty list if provisioning throws
 * ZimbraException, which drops any lists already gathered.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraDistributionListsStoreContainer implements ZimbraStoreContainer {

    private final Provisioning mProvisioning;
    private final List<String> mFilterDomains;
    private final List<Domain> mAllDomainList;

    public ZimbraDistributionListsStoreContainer(Provisioning provisioning, List<Domain> allDomains, List<String> domains){
        mAllDomainList = allDomains;
        mProvisioning = provisioning;
        mFilterDomains = domains;
    }

    @Override
    public List<Container> getContainers() {
        List<Container> result;
        try {
            result = backupDistributionLists();
        } catch (ZimbraException e) {
            result = Collections.emptyList();
        }
        return result;
    }

    private List<Container> backupDistributionLists() throws ZimbraException {
        List<Container> array = new ArrayList<Container>();

        for (Domain domain : mAllDomainList)
        {
            // Matching uses List.contains, so names must be equal strings; e.g. a filter of
            // ["a.com"] skips "b.com" and also "A.com".
            if( mFilterDomains != null && !mFilterDomains.isEmpty() && !mFilterDomains.contains(domain.getName()) )
            {
                continue;
            }

            List<DistributionList> dlists = mProvisioning.getAllDistributionLists(domain);

            for (DistributionList dlist : dlists)
            {
                // List order follows the domain order and then the order that provisioning
                // returns.
                Map<String, Object> attrMap = dlist.getAttrs(false);
                Container tmpObj = ZEUtils.buildContainer(attrMap);
                array.add(tmpObj);
            }
        }

        return array;
    }
}
