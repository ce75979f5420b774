/*
 * Removes one element from a collection attribute in a config chosen by the request. It checks the
 * attribute is a collection before looking up the config, parses "value" as a single element and
 * calls removeElement. Every exception becomes an error response through encodeException.
 */
package com.jalretia.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AttributeIsNotACollection;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.Config;
import com.jalretia.lib.provisioning.ConfigProvider;

public class RemoveElementFromCollectionAttributeHandler extends ZEPAPIHandler
{
    private final ConfigProvider mConfigProvider;

    @Inject  // $COVERAGE-IGNORE$
    public RemoveElementFromCollectionAttributeHandler(
        ConfigProvider configProvider)
    {
        mConfigProvider = configProvider;
    }

    @Override
    public ZEPAPIResponse handle(
        ZEPAPIContext context
    ) throws ZxError, JSONException
    {
        try
        {
            // check if attribute exists
            Attribute attribute = Attribute.valueOf(context.getParameter(
                "attribute"));
            // check if attribute is a collection
            if (!attribute.isCollection())
            {
                // This returns before the config lookup, so nothing is changed.
                return encodeError(new AttributeIsNotACollection(attribute));
            }

            // get Config
            Config config = mConfigProvider.getConfig(context);

            // The value is parsed as one element of the collection, not as a whole list.
            Object value = attribute.valueFromStringForSingleElement(context.getParameter(
                "value"));

            attribute.removeElement(
                config,
                value
            );
        }
        catch (Exception e)
        {
            return encodeException(e);
        }
        return new ZEPAPIResponse().setOk();
    }
}
