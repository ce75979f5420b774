/*
 * Handles an admin API call that sets the ZxAdmin_AdminLogPath admin property to the newPath
 * parameter.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

public class DoSetLogPathHandler extends ZEPAPIHandler
{
    private final AdminProperties mAdminProperties;

    @Inject
    public DoSetLogPathHandler( AdminProperties adminProperties )
    {
        mAdminProperties = adminProperties;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        try {
            // A missing newPath passes an empty string to set, and an InvalidValueForPropertyError
            // from the property is returned as an encoded error. On success the ok flag is written
            // straight into the JSON next to an empty response.
            mAdminProperties.get( "ZxAdmin_AdminLogPath" ).set( context.getParameter("newPath", "") );
            resp.json().put("response", "");
            resp.json().put("ok", true);
        }
        catch ( InvalidValueForPropertyError e )
        {
            return encodeError(e);
        }
        return resp;
    }
}
