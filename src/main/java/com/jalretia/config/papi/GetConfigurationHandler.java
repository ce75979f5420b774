/*
 * Returns one configuration, or with "related" set the configs found in its inheritance chains,
 * grouped by type in JSON. getRequestedConfigReaders reads the type, by, val and related
 * parameters. When by is name it resolves the name to an id through Provisioning, then fetches the
 * config through the helper. handle then describes each attribute of each config: its own value,
 * its default, an editable flag, a type label from getType, and the type and id of every config in
 * its hierarchy. Any Throwable raised on the way is turned into an error response.
 */
package com.jalretia.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.Config;
import com.jalretia.lib.provisioning.ConfigReader;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class GetConfigurationHandler extends ZEPAPIHandler
{
    private final ConfigProviderCommandHelper mConfigProvider;
    private final Provisioning                mProvisioning;

    @Inject  // $COVERAGE-IGNORE$
    public GetConfigurationHandler(
            ConfigProviderCommandHelper configProvider,
            Provisioning provisioning
    )
    {
        mConfigProvider = configProvider;
        mProvisioning = provisioning;
    }

    @Override
    public ZEPAPIResponse handle(
            ZEPAPIContext context
    ) throws ZxError, JSONException
    {
        ZEPAPIResponse response = new ZEPAPIResponse();

        try
        {
            List<Config> configReaders = getRequestedConfigReaders(context);

            JSONObject configs = new JSONObject();
            // The result maps each type name to an array of objects, each holding the config's id,
            // name and values.
            for(ConfigReader configReader : configReaders)
            {
                ConfigType configType = configReader.getType();

                JSONObject config = new JSONObject();
                config.put("id", configReader.getId());
                config.put("name", configReader.getName());

                JSONObject values = new JSONObject();
                for (Attribute attribute : configReader.getAttributeList())
                {
                    JSONObject singleValue = new JSONObject();
                    // This is the value set at this level only, and it may be null when the
                    // attribute is inherited.
                    singleValue.put(
                            "value",
                            configReader.getValueNotInherited(attribute)
                    );
                    singleValue.put(
                            "defaultValue",
                            attribute.getDefault()
                    );
                    // The flag is set to true for every attribute.
                    singleValue.put(
                            "editable",
                            true
                    );
                    // getType throws for an unmapped class or collection flag. The catch below
                    // then turns the whole request into an error response, not just this
                    // attribute.
                    singleValue.put(
                            "type",
                            getType(
                                    attribute.getType(),
                                    attribute.isCollection()
                            )
                    );

                    JSONArray inheritance = new JSONArray();

                    // One hierarchy lookup runs for each attribute of each config, so the cost
                    // grows with both counts.
                    List<Config> inheritanceList = mConfigProvider.getHierarchy(configReader, attribute);

                    for (Config parentConfigReader : inheritanceList)
                    {
                        JSONObject parent = new JSONObject();
                        parent.put("type", parentConfigReader.getType().name());
                        parent.put("id", parentConfigReader.getId());
                        inheritance.put(parent);
                    }

                    singleValue.put("inheritedFrom", inheritance);

                    values.put(attribute.name(), singleValue);
                }
                config.put("values", values);

                // The array for a type is created the first time that type appears, so configs of
                // the same type share one array.
                if(!configs.has(configType.name()))
                {
                    configs.put(
                            configType.name(),
                            new JSONArray()
                    );
                }
                JSONArray configsForType = configs.getJSONArray(configType.name());
                configsForType.put(config);
            }

            response.setResponse(configs);
        }
        catch (Throwable e)
        {
            return encodeException(e);
        }

        return response.setOk();
    }

    private List<Config> getRequestedConfigReaders(
            ZEPAPIContext context
    ) throws KeyNotFoundError
    {
        final ConfigType configType = ConfigType.valueOf(context.getParameter("type"));
        // "by" defaults to an empty string, and GetBy.valueOf("") throws, so a request without
        // "by" fails. The exception reaches the catch in handle.
        final GetBy by = GetBy.valueOf(context.getParameter("by", ""));
        final String val = context.getParameter("val", "");
        final boolean includeRelated = context.getBoolean("related", false);

        String id;
        switch (by)
        {
            case id:
                id = val;
                break;
            case name:
                id = getIdFromName(configType, val);
                break;
            default:
                throw new RuntimeException("Config type '" + by + "' not handled.");
        }

        // The map is keyed by ConfigType, so at most one config per type is kept, and a later
        // config of the same type replaces an earlier one. The returned list holds only configs
        // found in some hierarchy, and its order follows HashMap iteration.
        HashMap<ConfigType, Config> hierarchy = new HashMap<>();
        Config config = mConfigProvider.getConfig(configType, id);
        if(includeRelated)
        {
            for (Attribute attribute : config.getAttributeList())
            {
                List<Config> parentConfigHierarchy = mConfigProvider.getHierarchy(config, attribute);
                for (Config configParent: parentConfigHierarchy)
                {
                    hierarchy.put(configParent.getType(), configParent);
                }
            }
            return new ArrayList<>(hierarchy.values());
        }
        return Collections.singletonList(config);
    }

    /**
     * Global returns an empty id without any lookup, and the helper's getConfig ignores the name
     * for global. A lookup that returns null, or any type not listed here such as server, ends at
     * the exception below.
     */
    private String getIdFromName(
            ConfigType configType,
            String val
    )
    {
        switch (configType)
        {

            case account:
                Account account = mProvisioning.getAccountByName(val);
                if(account != null)
                {
                    return account.getId();
                }
                break;
            case domain:
                Domain domain = mProvisioning.getDomainByName(val);
                if(domain != null)
                {
                    return domain.getId();
                }
                break;
            case cos:
                Cos cos = mProvisioning.getCosByName(val);
                if(cos != null)
                {
                    return cos.getId();
                }
                break;
            case global:
                return "";
        }
        throw new RuntimeException(configType + " '" + val + "'  not found.");
    }

    /**
     * Values accepted by the "by" request parameter.
     */
    private enum GetBy
    {
        id,
        name
    }


    /**
     * Maps an attribute's Java class and collection flag to a label. Boolean and Long lists are
     * matched on their array classes, while String lists are matched on String itself with the
     * flag set. For example, String with isCollection true gives STRING_LIST. DomainCOSMaxAccounts
     * matches whatever the flag is, and any other combination throws.
     */
    private Type getType(
            Class<?> type,
            boolean isCollection
    )
    {
        if(Boolean.class.isAssignableFrom(type) && !isCollection)
        {
            return Type.BOOLEAN;
        }
        if(Boolean[].class.isAssignableFrom(type) && isCollection)
        {
            return Type.BOOLEAN_LIST;
        }
        if(Long.class.isAssignableFrom(type) && !isCollection)
        {
            return Type.NUMBER;
        }
        if(Long[].class.isAssignableFrom(type) && isCollection)
        {
            return Type.NUMBER_LIST;
        }
        if(String.class.isAssignableFrom(type) && !isCollection)
        {
            return Type.STRING;
        }
        if(String.class.isAssignableFrom(type) && isCollection)
        {
            return Type.STRING_LIST;
        }
        if(S3BucketConfiguration.class.isAssignableFrom(type) && isCollection)
        {
            return Type.S3_BUCKET_CONFIGURATION_LIST;
        }
        if(S3StoreDescriptor.class.isAssignableFrom(type) && isCollection)
        {
            return Type.S3_STORE_DESCRIPTOR_LIST;
        }
        if(DomainCOSMaxAccounts.class.isAssignableFrom(type))
        {
            return Type.DOMAIN_COS_MAX_ACCOUNTS;
        }
        throw new RuntimeException();
    }

    /**
     * Labels sent in each attribute's "type" field.
     */
    private enum Type{
        BOOLEAN,
        STRING,
        NUMBER,
        BOOLEAN_LIST,
        STRING_LIST,
        NUMBER_LIST,
        S3_STORE_DESCRIPTOR_LIST,
        DOMAIN_COS_MAX_ACCOUNTS,
        S3_BUCKET_CONFIGURATION_LIST,
    }
}
