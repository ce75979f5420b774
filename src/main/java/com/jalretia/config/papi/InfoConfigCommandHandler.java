/*
 * Describes attribute metadata: the name, the simple Java type name and the default value. It
 * covers either the one attribute named in the request or every Attribute constant. No config is
 * read, so the output does not depend on any account, domain or server.
 */
package com.jalretia.config.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.Attribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InfoConfigCommandHandler extends ZEPAPIHandler
{
    public InfoConfigCommandHandler(
    )
    {
    }

    @Override
    public ZEPAPIResponse handle(
            ZEPAPIContext context
    ) throws ZxError, JSONException
    {
        List<Attribute> attributes;
        if(context.containsParameter("attribute"))
        {
            // An unknown name makes Attribute.valueOf throw, and nothing in this handler catches
            // it, so the exception propagates out of handle.
            attributes = Collections.singletonList(Attribute.valueOf(context.getParameter("attribute")));
        }
        else
        {
            attributes = Arrays.asList(Attribute.values());
        }
        return buildResponse(attributes);
    }

    private ZEPAPIResponse buildResponse(
            List<Attribute> attributes
    )
    {
        ZEPAPIResponse response = new ZEPAPIResponse();

        JSONObject jsonResponse = new JSONObject();
        JSONArray jsonAttributes = new JSONArray();
        for(Attribute attribute : attributes)
        {
            JSONObject jsonAttribute = new JSONObject();
            jsonAttribute.put("name", attribute.name());
            // getSimpleName gives, for example, "String" for String and "Long[]" for a Long array.
            jsonAttribute.put("type", attribute.getType().getSimpleName());
            jsonAttribute.put("default", attribute.getDefault());
            jsonAttributes.put(jsonAttribute);
        }
        jsonResponse.put("attributes", jsonAttributes);
        return response.setOk().setResponse(jsonResponse);
    }
}
