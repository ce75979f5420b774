/*
 * Builds one EAS filter from request parameters and adds it to the configured filter store. It
 * first turns mode and rule into objects and checks the rule syntax. Every requested EAS version
 * must be known, and any failed check returns an error before the store is touched. It then
 * creates a blocking or plain filter and adds it. The reply holds the store's full listing after
 * the add.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidEASVersionError;
import com.jalretia.lib.Error.InvalidRuleStringError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.easfilter.BlockingFilter;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.easfilter.Filter;
import com.jalretia.mobile.easfilter.FilterManager;
import com.jalretia.mobile.easfilter.FilterStorePrinter;
import com.jalretia.mobile.easfilter.modes.FilterMode;
import com.jalretia.mobile.easfilter.modes.FilterModeFactory;
import com.jalretia.mobile.easfilter.rules.FilterRule;
import com.jalretia.mobile.easfilter.rules.FilterRuleFactory;
import com.jalretia.mobile.easfilter.stores.FilterStore;
import com.jalretia.mobile.properties.MobileProperties;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DoAddEASFilterHandler extends ZEPAPIHandler {
    private final MobileProperties mMobileProperties;


    @Inject
    public DoAddEASFilterHandler(MobileProperties mobileProperties) {
        mMobileProperties = mobileProperties;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse resp = new ZEPAPIResponse();

        String mode = context.getParameter("mode");
        String type = context.getParameter("type");
        String parameter = context.getParameter("rule");
        JSONArray easVersionsArray = context.getJSONArray("easversions");
        // Blocking is optional and defaults to false, which gives a plain Filter.
        Boolean isBlocking = context.getBoolean("blocking", false);

        FilterMode   filterMode;
        FilterRule   filterRule;

        // An unknown mode or rule type fails in the factories and is returned as an encoded
        // exception.
        try {
            //Building a FilterMode object
            filterMode = new FilterModeFactory().fromString(mode);
            //Building a FilterRule object
            filterRule = new FilterRuleFactory().buildFilterRule(parameter, type);
        } catch (Exception e) {
            return encodeException(resp, e);
        }

        // The pair holds the validity flag and a message, which goes into the error on failure.
        ZxPair<Boolean, String> isRuleValid = filterRule.isRuleSyntacticallyValid();
        if (!isRuleValid.first()) {
            return encodeError(resp, new InvalidRuleStringError(parameter, isRuleValid.second()));
        }

        //Checking that every requested EAS version is known
        int size = easVersionsArray.length();
        // All versions are checked before any EasVersion is built, and the first unknown one
        // aborts the request.
        for (int i = 0; i < size; ++i) {
            String eas = easVersionsArray.getString(i);
            if (!EasVersion.ALL_VERSIONS_STRING.contains(eas)) {
                return encodeError(resp, new InvalidEASVersionError(eas, EasVersion.ALL_VERSIONS_STRING));
            }
        }

        // The set drops repeated versions in the request; 5 is only the initial capacity.
        Set<EasVersion> versions = new HashSet<EasVersion>(5);
        for (int n = 0; n < easVersionsArray.size(); n++) {
            versions.add(new EasVersion(easVersionsArray.getString(n)));
        }

        Filter filter;
        // The filter class is chosen only by the blocking flag; both get the same mode, versions
        // and rule.
        if (isBlocking) {
            filter = new BlockingFilter(
                    filterMode,
                    versions,
                    filterRule
            );
        } else {
            filter = new Filter(
                    filterMode,
                    versions,
                    filterRule
            );
        }

        // A new store is built for each request from the current properties, so no state is kept
        // between requests.
        final FilterManager manager = new FilterManager(mMobileProperties);
        final FilterStore filterStore = manager.buildFilterStore();
        final FilterStorePrinter filterStorePrinter = new FilterStorePrinter(filterStore);

        try {
            // The boolean result is not checked, so the message and listing are the same whether
            // or not the filter was already present.
            filterStore.addFilter(filter);
            resp.json().put("message", "Rule added correctly");
            resp.json().put("response", filterStorePrinter.getJSONOutput());
            resp.setOk();
        } catch (IOException e) {
            return encodeException(resp, e);
        }

        return resp;
    }
}
