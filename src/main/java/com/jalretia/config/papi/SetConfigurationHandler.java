/*
 * Applies a batch of attribute changes from the request's "values" object to a config resolved
 * from the request. Each key is an attribute name that maps to an object holding either delete set
 * to true or a string value, which is parsed with valueFromString. An invalid value is recorded
 * and the loop goes on, so the other attributes are still written and the response reports ok,
 * with any errors listed.
 */
package com.jalretia.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ConfigWriter;

public class SetConfigurationHandler extends ZEPAPIHandler
{
    private final ConfigProvider mConfigProvider;

    @Inject  // $COVERAGE-IGNORE$
    public SetConfigurationHandler(
            ConfigProvider configProvider)
    {
        mConfigProvider = configProvider;
    }

    @Override
    public ZEPAPIResponse handle(
            ZEPAPIContext context
    ) throws ZxError, JSONException
    {
        ConfigWriter configWriter;

        try
        {
            // Only the config lookup is wrapped here. Later failures, such as an unknown attribute
            // name or a missing "value", are not caught in this method and propagate out.
            configWriter = mConfigProvider.getConfig(context);
        }
        catch (Exception e)
        {
            return encodeException(e);
        }
        JSONArray errors = new JSONArray();
        final JSONObject jsonObject  = context.getJSONObject("values");
        for(String attributeName : jsonObject.keySet())
        {
            Attribute attribute = Attribute.valueOf(attributeName);
            // "delete" defaults to false, and when it is true "value" is never read.
            boolean toBeDeleted = jsonObject.getJSONObject(attributeName).optBoolean("delete", false);
            if(toBeDeleted)
            {
                configWriter.deleteAttribute(attribute);
            }
            else
            {
                String value = jsonObject.getJSONObject(attributeName).getString("value");
                try
                {
                    // Only InvalidValueForAttributeError is caught. Nothing here undoes attributes
                    // already set or deleted earlier in the loop.
                    configWriter.setAttribute(attribute, attribute.valueFromString(value));
                }
                catch (InvalidValueForAttributeError e)
                {
                    JSONObject error = new JSONObject();
                    error.put("attribute", e.getAttribute().name());
                    error.put("value", e.getValue());
                    error.put("message", e.getError());
                    errors.put(error);
                }
            }
        }

        ZEPAPIResponse response = new ZEPAPIResponse();
        // With errors present, the body carries "ok": true and the errors array, and setOk still
        // runs. For example, with two attributes where one is invalid, one is applied and errors
        // holds a single entry.
        if(!errors.isEmpty())
        {
            JSONObject responseErrors = new JSONObject();
            responseErrors.put("ok", true);
            responseErrors.put("errors", errors);
            response.set(responseErrors);
        }
        return response.setOk();
    }
}
