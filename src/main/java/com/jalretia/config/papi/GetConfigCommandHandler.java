/*
 * Builds a JSON response for one config that covers either one attribute or all of its attributes.
 * Each entry holds the value set at that level or, when none is set, the inherited value and where
 * it came from. The inherited value is found by walking the hierarchy from
 * ConfigProviderCommandHelper and taking the first config that has its own value, falling back to
 * the attribute's default. The caller supplies the helper and the config on each call, and the
 * handler keeps no state.
 */
package com.jalretia.config.papi;

import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.Config;
import com.jalretia.lib.provisioning.ConfigType;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GetConfigCommandHandler
{
    public GetConfigCommandHandler(
    )
    {
    }

    /**
     * A null attribute means every attribute from config.getAttributeList() is reported.
     */
    public ZEPAPIResponse handle(
            ConfigProviderCommandHelper configProvider,
            Config config,
            @Nullable
            Attribute attribute
    )
    {
        if(attribute != null)
        {
            return buildResponse(
                    configProvider,
                    config,
                    Collections.singletonList(attribute)
            );
        }
        else
        {
            return buildResponse(configProvider, config, config.getAttributeList());
        }
    }

    private ZEPAPIResponse buildResponse(
            ConfigProviderCommandHelper configProvider,
            Config config,
            List<Attribute> attributeList
    )
    {
        ZEPAPIResponse response = new ZEPAPIResponse();

        JSONObject jsonResponse = new JSONObject();
        // The key is the config type name and its value is the config id. For example, an account
        // config adds a key "account" that holds its id.
        jsonResponse.put(config.getType().name(), config.getId());
        JSONArray values = new JSONArray();
        for(Attribute attribute : attributeList)
        {
            JSONObject attributeJson = new JSONObject();
            attributeJson.put("attribute", attribute.name());
            Object value = config.getValueNotInherited(attribute);
            // A null non-inherited value means nothing is set at this level. The entry then gets
            // inheritedValue and inheritedFrom instead of value, so it never holds both.
            if (value == null)
            {
                ZxPair<Object, String> inheritedValue = getInheritedValue(configProvider, config, attribute);
                attributeJson.put("inheritedValue", inheritedValue.first());
                attributeJson.put("inheritedFrom", inheritedValue.second());
            }
            else
            {
                attributeJson.put("value", value);
            }
            values.put(attributeJson);
        }

        jsonResponse.put("values", values);
        return response.setOk().setResponse(jsonResponse);
    }

    /**
     * Returns the first non-null value in hierarchy order, together with a source label. The label
     * is "global" for the global config; otherwise it is the type name and the config name, so a
     * domain config named d gives "domain d". When no config in the hierarchy has a value, it
     * returns the attribute default labelled "default".
     */
    private ZxPair<Object, String> getInheritedValue(
            ConfigProviderCommandHelper configProvider,
            Config config,
            Attribute attribute
    )
    {
        List<Config> hierarchy = configProvider.getHierarchy(config, attribute);

        for (Config parentConfig : hierarchy){
            Object value = parentConfig.getValueNotInherited(
                    attribute);
            if (value != null) {
                if (ConfigType.global.equals(parentConfig.getType()))
                {
                    return new ZxPair<>(value, "global");
                }
                else{
                    return new ZxPair<>(value,
                            parentConfig.getType().name() + " " + parentConfig.getName());
                }
            }
        }


        return new ZxPair<>(attribute.getDefault(), "default");
    }
}
