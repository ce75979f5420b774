/*
 * A Filter flagged as blocking: once it matches, FilterManager applies it and evaluates no later
 * filters.
 */
package com.jalretia.mobile.easfilter;

import com.jalretia.mobile.easfilter.modes.FilterMode;
import com.jalretia.mobile.easfilter.rules.FilterRule;

import java.util.Set;

public class BlockingFilter extends Filter {
    public BlockingFilter(FilterMode filterMode, Set<EasVersion> easVersions, FilterRule filterRule)
    {
        super(filterMode, easVersions, filterRule, true);
    }
}
