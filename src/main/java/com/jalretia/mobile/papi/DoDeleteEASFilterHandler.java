/*
 * Removes the filter at a given position from the configured store. The reply carries the
 * remaining listing. Out-of-range positions become UnableToRemoveFilterError.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToRemoveFilterError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.easfilter.FilterManager;
import com.jalretia.mobile.easfilter.FilterStorePrinter;
import com.jalretia.mobile.easfilter.stores.FilterStore;
import com.jalretia.mobile.properties.MobileProperties;

import java.io.IOException;

public class DoDeleteEASFilterHandler extends ZEPAPIHandler {

    private final MobileProperties mMobileProperties;

    @Inject
    public DoDeleteEASFilterHandler(MobileProperties mobileProperties) {
        mMobileProperties = mobileProperties;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse resp = new ZEPAPIResponse();

        // The id is used as a position in the store's listing, not as a stored identifier.
        Integer id = context.getInteger("id", null);

        final FilterManager manager = new FilterManager(mMobileProperties);
        final FilterStore filterStore = manager.buildFilterStore();
        final FilterStorePrinter filterStorePrinter = new FilterStorePrinter(filterStore);
        try {
            // With the shown stores, static positions and positions past the end throw
            // IndexOutOfBoundsException, which maps to the error below.
            filterStore.removeFilter(id);
            resp.json().put("message", "Filter removed correctly");
            resp.json().put("response", filterStorePrinter.getJSONOutput());
            resp.setOk();
        } catch (IndexOutOfBoundsException ex) {
            return encodeError(resp, new UnableToRemoveFilterError());
        } catch (IOException e) {
            // Storage failures while loading or saving are returned as an encoded exception.
            return encodeException(resp, e);
        }


        return resp;
    }
}
