/*
 * Works out which protocol versions a client may use for a given account and user agent.
 * buildFilterStore combines three built-in filters with the configured filter store; two of those
 * filters read their version limits from MobileProperties. getMatchingEASVersions then narrows the
 * enabled versions through each matching filter, in the order the store returns them.
 */
package com.jalretia.mobile.easfilter;

import com.jalretia.mobile.easfilter.modes.FilterModeFixed;
import com.jalretia.mobile.easfilter.modes.FilterModeLimit;
import com.jalretia.mobile.easfilter.rules.FilterRuleAlwaysTrue;
import com.jalretia.mobile.easfilter.rules.FilterRuleContains;
import com.jalretia.mobile.easfilter.rules.OrFilterRule;
import com.jalretia.mobile.easfilter.stores.ConfigFilterStore;
import com.jalretia.mobile.easfilter.stores.FilterStore;
import com.jalretia.mobile.easfilter.stores.MixedStaticFilterStore;
import com.jalretia.mobile.properties.MobileProperties;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;

public class FilterManager {

    private final MobileProperties mMobileProperties;
    private final FilterStore mConfigStore;

    public FilterManager(MobileProperties properties) {
        this(new ConfigFilterStore(), properties);
    }

    public FilterManager(FilterStore configStore, MobileProperties properties) {
        mConfigStore = configStore;
        mMobileProperties = properties;
    }

    /**
     * Rebuilt on every call, so changes to the version-limit properties take effect on the next
     * lookup.
     */
    public FilterStore buildFilterStore() {

        Set<EasVersion> outlookAllowedVersions = new HashSet<EasVersion>(1);
        outlookAllowedVersions.add(EasVersion.EAS_140);

        Set<EasVersion> maxSamsungVersion = new HashSet<EasVersion>(1);
        maxSamsungVersion.add(mMobileProperties.getMaxSamsungVersion());

        Set<EasVersion> maxGlobalVersion = new HashSet<EasVersion>(1);
        maxGlobalVersion.add(mMobileProperties.getMaxGlobalVersion());

        // The first filter is blocking: when its user-agent substrings match, evaluation stops
        // after it is applied.
        Filter[] staticFilters = {
                new BlockingFilter(new FilterModeFixed(), outlookAllowedVersions, new OrFilterRule(
                    new FilterRuleContains("Outlook/"),
                    new FilterRuleContains("Microsoft.Outlook")
                )),
                new Filter(new FilterModeLimit(), maxSamsungVersion, new FilterRuleContains("samsung")),
                new Filter(new FilterModeLimit(), maxGlobalVersion, new FilterRuleAlwaysTrue())
        };
        return new MixedStaticFilterStore(staticFilters, mConfigStore);
    }

    public Set<EasVersion> getMatchingEASVersions(Account account, String userAgent, Set<EasVersion> enabledVersions) {

        FilterStore filterStore = buildFilterStore();

        List<Filter> filters;

        try {
            filters = filterStore.getAllFilters();
        } catch (IOException e) {
            // An unreadable store yields an empty set rather than the enabled versions.
            return Collections.emptySet();
        }

        // Works on a copy, so the caller's set is never handed to a mode.
        Set<EasVersion> filterVersions = new HashSet<EasVersion>(enabledVersions);
        for (Filter filter : filters) {
            if (!filter.isRuleSatisfied(account, userAgent)) {
                continue;
            }

            // Each matching filter receives the result of the previous one. For example, with {A,
            // B, C} enabled, a skipped first filter leaves the set intact, and the next matching
            // filter's mode output becomes the new set.
            filterVersions = new HashSet<EasVersion>(filter.getActualEASVersions(filterVersions));

            if (filter.isBlocking()) {
                break;
            }
        }

        return filterVersions;
    }
}
