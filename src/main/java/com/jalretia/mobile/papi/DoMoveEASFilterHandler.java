/*
 * Moves one filter from one position to another in the configured store and replies with the new
 * listing. Index errors come back as a failed response that carries the exception message. IO
 * errors go to encodeException.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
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

public class DoMoveEASFilterHandler extends ZEPAPIHandler {

    private final MobileProperties mMobileProperties;

    @Inject
    public DoMoveEASFilterHandler(MobileProperties mobileProperties) {
        mMobileProperties = mobileProperties;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        // Missing parameters default to -1, which the shown stores reject with
        // IndexOutOfBoundsException.
        int from = context.getInteger("from", -1);
        int to = context.getInteger("to", -1);
        FilterManager  filterManager = new FilterManager(mMobileProperties);
        FilterStore    fileStore = filterManager.buildFilterStore();
        FilterStorePrinter filterStorePrinter = new FilterStorePrinter(fileStore);
        try {
            // Positions follow the combined listing printed by FilterStorePrinter, so static
            // filters count toward them.
            fileStore.moveFilter(from, to);
            resp.json().put("message",
                    "Filter moved from position " + from + " to position " + to + " correctly.");
            resp.json().put("response", filterStorePrinter.getJSONOutput());
            resp.setOk();
        } catch (IndexOutOfBoundsException e) {
            // This path fills the response by hand with ok=false and the exception text instead of
            // using encodeError.
            resp.json().put("ok", false);
            resp.json().put("exception", e.getMessage());
        } catch (IOException e) {
            encodeException(resp, e);
        }
        return resp;
    }
}
