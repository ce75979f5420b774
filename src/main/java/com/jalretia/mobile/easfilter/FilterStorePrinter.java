/*
 * Renders every filter in a store as a JSON object {"filters": [...]}, with one entry per filter
 * giving its mode, rule, versions and blocking flag.
 */
package com.jalretia.mobile.easfilter;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.easfilter.stores.FilterStore;

import java.io.IOException;
import java.util.List;

public class FilterStorePrinter {

    private final FilterStore mFilterStore;

    public FilterStorePrinter(FilterStore filterStore) {
        mFilterStore = filterStore;
    }

    public JSONObject getJSONOutput() throws IOException {
        JSONArray jsonFilterArray = new JSONArray();

        // A store read failure propagates as an IOException.
        List<Filter> filterList = mFilterStore.getAllFilters();

        for (int i = 0; i < filterList.size(); i++) {
            JSONObject jsonFilter = new JSONObject();
            Filter filter = filterList.get(i);
            // ID is only the position in the returned list, so it shifts if the store's order
            // changes.
            jsonFilter.put("ID", i);
            jsonFilter.put("mode", filter.getMode().toString());
            jsonFilter.put("rule", filter.getRuleString());
            jsonFilter.put("easversions", filter.getFilterEASVersions());
            jsonFilter.put("blocking", filter.isBlocking());
            jsonFilterArray.add(jsonFilter);
        }

        return new JSONObject().put("filters", jsonFilterArray);
    }
}
