/*
 * Replaces one element of a collection attribute in a config chosen by the request. It reads
 * "attribute", rejects attributes that are not collections, resolves the config from the request
 * through the ConfigProvider, and parses "oldValue" and "value" as single elements before calling
 * editElement. Any exception, including an unknown attribute name from Attribute.valueOf, becomes
 * an error response through encodeException.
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

public class EditElementInCollectionAttributeHandler extends ZEPAPIHandler
{
    private final ConfigProvider mConfigProvider;

    @Inject  // $COVERAGE-IGNORE$
    public EditElementInCollectionAttributeHandler(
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
                // This returns before the config lookup, so nothing is read or changed for a
                // non-collection attribute.
                return encodeError(new AttributeIsNotACollection(attribute));
            }

            // get Config
            Config config = mConfigProvider.getConfig(context);

            // Both values are parsed as single elements rather than whole collections, because
            // only one element is swapped for another.
            Object oldValue = attribute.valueFromStringForSingleElement(context.getParameter(
                    "oldValue"));
            Object newValue = attribute.valueFromStringForSingleElement(context.getParameter(
                    "value"));

            attribute.editElement(
                    config,
                    oldValue,
                    newValue
            );
        }
        catch (Exception e)
        {
            return encodeException(e);
        }
        return new ZEPAPIResponse().setOk();
    }
}
