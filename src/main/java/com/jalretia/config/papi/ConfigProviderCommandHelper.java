/*
 * Resolves a provisioning object, given by name or id, into its Config, and lists the configs an
 * attribute's value can be inherited through. getConfig looks the object up through ZEUtils and
 * passes it to the ConfigProvider. It throws the matching NoSuch*Exception when no name is given
 * or the lookup finds nothing, and any type not listed falls back to the global config.
 * getHierarchy builds an AttributeInstanceId from a config's type, its id and an attribute, asks
 * the provider for the chain of readers, and flattens the configs each reader creates into one
 * list.
 */
package com.jalretia.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeInstanceId;
import com.jalretia.lib.provisioning.AttributeReader;
import com.jalretia.lib.provisioning.Config;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ConfigReader;
import com.jalretia.lib.provisioning.ConfigType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.NoSuchServerException;

public class ConfigProviderCommandHelper
{
    private final Provisioning mProvisioning;
    private final ConfigProvider mConfigProvider;

    @Inject  // $COVERAGE-IGNORE$
    public ConfigProviderCommandHelper(
        Provisioning provisioning,
        ConfigProvider configProvider
    )
    {
        mProvisioning = provisioning;
        mConfigProvider = configProvider;
    }

    /**
     * Account, cos, domain and server each need a non-null objectName that resolves to an object.
     * Any other type, such as global, returns the global config and never looks at objectName.
     */
    public Config getConfig(
        ConfigType configType,
        @Nullable String objectName
    )
    {
        switch (configType)
        {
            case account:
                if(objectName != null) {
                    Account account = ZEUtils.getAccountByNameOrId(mProvisioning, objectName);
                    if (account != null) {
                        return mConfigProvider.getAccountConfig(account);
                    }
                }
                // The exception carries the name that failed, or "undefined" when none was given.
                // For example, a null name with type account throws
                // NoSuchAccountException("undefined") without any lookup.
                throw new NoSuchAccountException(objectName == null ? "undefined" : objectName);
            case cos:
                if(objectName != null) {
                    Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, objectName);
                    if (cos != null) {
                        return mConfigProvider.getCosConfig(cos);
                    }
                }
                throw new NoSuchCosException(objectName == null ? "undefined" : objectName);
            case domain:
                if(objectName != null) {
                    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, objectName);
                    if (domain != null) {
                        return mConfigProvider.getDomainConfig(domain);
                    }
                }
                throw new NoSuchDomainException(objectName == null ? "undefined" : objectName);
            case server:
                if(objectName != null) {
                    Server server = ZEUtils.getServerByNameOrId(mProvisioning, objectName);
                    if (server != null) {
                        return mConfigProvider.getServerConfig(server);
                    }
                }
                throw new NoSuchServerException(objectName == null ? "undefined" : objectName);
            default:
                return mConfigProvider.getGlobalConfig();
        }
    }

    /**
     * The list keeps the order of the reader list, and one reader may add several configs.
     * GetConfigCommandHandler scans this list front to back and takes the first non-null value, so
     * changing the order changes which value is reported as inherited.
     */
    public List<Config> getHierarchy(
            ConfigReader config,
            Attribute attribute
    )
    {
        List<Config> configHierarchy = new ArrayList<>();
        List<AttributeReader> attributeReaderHierarchy = mConfigProvider.getAttributeReaderListFromAttributeInstanceId(new AttributeInstanceId(
                config.getType(),
                config.getId(),
                attribute
        ));
        for(AttributeReader attributeReader : attributeReaderHierarchy){
            configHierarchy.addAll(attributeReader.createConfig(mConfigProvider));
        }
        return configHierarchy;
    }
}
