/*
 * Handles a request that adds one element to a collection-valued attribute of the configuration
 * resolved from the request. The "value" parameter is parsed as a single element, not as a whole
 * collection, before it is added.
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

public class AddElementToCollectionAttributeHandler extends ZEPAPIHandler
{
  private final ConfigProvider mConfigProvider;

  @Inject
  public AddElementToCollectionAttributeHandler(ConfigProvider mConfigProvider)
  {
    this.mConfigProvider = mConfigProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    // Any exception, including an unknown attribute name rejected by Attribute.valueOf, is encoded
    // into the response instead of thrown, so the caller gets an error reply.
    try {
      Attribute attribute = Attribute.valueOf(context.getParameter("attribute"));

      if(!attribute.isCollection()) {
        return encodeError(new AttributeIsNotACollection(attribute));
      }

      Config config = mConfigProvider.getConfig(context);
      attribute.addElement(config,
                            attribute.valueFromStringForSingleElement(context.getParameter("value")));
    }catch (Exception e)
    {
      return encodeException(e);
    }

    return new ZEPAPIResponse().setOk();
  }
}
