/*
 * Keeps the filter list as one JSON array string under a single config key. loadFilters re-reads
 * and parses it on every call. saveNewFilters replaces the whole string with the given list in
 * order.
 */
package com.jalretia.mobile.easfilter.stores;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.easfilter.Filter;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Utils;

public class ConfigFilterStore extends PersistentFilterStore {
    private static final String CONFIG_FILTER_KEY = "filterString";

    @Override
    protected List<Filter> loadFilters() throws IOException {
        // A missing key means nothing was ever saved, so the store starts with no filters.
        String filterString = ZEConfig.get(CONFIG_FILTER_KEY, null);
        if (filterString == null) {
            return Collections.emptyList();
        } else {
            // This list can be changed in place, which the base class relies on when it removes or
            // inserts before saving.
            List<Filter> filterList = new LinkedList<>();
            try {
                JSONArray array = JSONArray.fromString(filterString);
                int size = array.length();
                for (int i = 0; i < size; ++i) {
                    String serializedFilter = array.get(i).toString();
                    filterList.add(Filter.fromJSON(serializedFilter));
                }
            } catch (Exception e) {
                ZELog.mobile.warn("Cannot deserialize EAS filters, exception ignored: " + Utils.exceptionToString(e));
                return Collections.emptyList();
            }
            return filterList;
        }
    }

    @Override
    protected void saveNewFilters(List<Filter> filterList) throws IOException {
        JSONArray filterJSON = new JSONArray();
        for (Filter filter : filterList) {
            filterJSON.add(filter.toJSON());
        }
        // The whole key is overwritten on each save, and array order becomes the filter order on
        // the next load.
        ZEConfig.set(CONFIG_FILTER_KEY, filterJSON.toString());
    }
}
