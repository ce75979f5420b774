/*
 * Builds one Container from the attributes of each domain in the supplied list, optionally keeping
 * only domains whose names appear in a filter list. Any ZimbraException yields an empty list
 * instead of the containers built so far.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraStoreDomainsContainer implements ZimbraStoreContainer
{

    private final Provisioning mProvisioning;
    private final List<Domain> mAllDomainList;
    private final List<String> mFilterDomains;

    public ZimbraStoreDomainsContainer(Provisioning provisioning, List<Domain> allDomainList, List<String> domainList) {
        mProvisioning = provisioning;
        mAllDomainList = allDomainList;
        mFilterDomains = domainList;
    }

    @Override
    public List<Container> getContainers() {
        try {
            return  backupDomains();
        } catch (ZimbraException e) {
            return Collections.emptyList();
        }
    }

    private List<Container> backupDomains() throws ZimbraException {
        List<Container> backuppedDomains = new ArrayList<>();
        for ( Domain domain : mAllDomainList ) {
            // A null or empty filter keeps every domain. Otherwise the match is an exact name
            // comparison, so with filter ["a.com"] the domain "b.com" is skipped.
            if( mFilterDomains != null && !mFilterDomains.isEmpty() && !mFilterDomains.contains( domain.getName() ) ) {
                continue;
            }
            Map<String, Object> attrMap = domain.getAttrs( false );
            Container tmpObj = ZEUtils.buildContainer( attrMap );
            backuppedDomains.add( tmpObj );
        }
        return backuppedDomains;
    }
}
