/*
 * Serves a request for every EAS filter by building a new filter store from the mobile properties
 * and returning its JSON rendering under "response". Only the properties are kept between calls.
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

public class GetAllEASFiltersHandler extends ZEPAPIHandler
{
  private final MobileProperties mMobileProperties;

  @Inject
  public GetAllEASFiltersHandler(
      MobileProperties mobileProperties)
  {
    mMobileProperties = mobileProperties;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context )
      throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    // The manager and the store are built again on each call, so no filter store outlives a
    // request.
    FilterManager manager = new FilterManager(mMobileProperties);
    FilterStore filterStore = manager.buildFilterStore();

    FilterStorePrinter filterStorePrinter = new FilterStorePrinter(filterStore);

    try
    {
      resp.json().put("response", filterStorePrinter.getJSONOutput());
    }
    catch( IOException e )
    {
      // An IOException while the store is being rendered returns an error response, and no partial
      // JSON is sent.
      return encodeException(resp, e);
    }

    return resp.setOk();
  }
}
