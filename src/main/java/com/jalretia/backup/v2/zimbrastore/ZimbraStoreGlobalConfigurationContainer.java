/*
 * Wraps the global configuration's attributes in a single Container. If reading the configuration
 * throws ZimbraException, the result is an empty list rather than the exception.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import java.util.Collections;
import java.util.List;

import org.openzal.zal.Config;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraStoreGlobalConfigurationContainer implements ZimbraStoreContainer
{

    private final Provisioning mProvisioning;

    public ZimbraStoreGlobalConfigurationContainer(Provisioning provisioning) {
        this.mProvisioning = provisioning;
    }

    @Override
    public List<Container> getContainers()
    {
        try {
            return backupGlobalConfig();
        } catch (ZimbraException e) {
            return Collections.emptyList();
        }
    }

    private List<Container> backupGlobalConfig() throws ZimbraException {
        Config config = mProvisioning.getConfig();
        Container globalConfig = ZEUtils.buildContainer(config.getAttrs(false));
        // Exactly one element on success, and the singleton list is immutable.
        return Collections.singletonList(globalConfig);
    }
}
