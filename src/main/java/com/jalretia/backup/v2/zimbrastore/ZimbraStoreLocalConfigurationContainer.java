/*
 * Copies every local configuration key and its string value into one new Container and returns it
 * as a single-element list.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.Collections;
import java.util.List;

import org.openzal.zal.LocalConfig;

public class ZimbraStoreLocalConfigurationContainer implements ZimbraStoreContainer {


    @Override
    public List<Container> getContainers() {
        // Unlike the other container sources, no exception is caught here, so any failure from
        // LocalConfig reaches the caller.
        return backupLocalConfig();
    }

    private List<Container> backupLocalConfig()
    {
        Container localConfig = new ContainerImpl();
        List<String> keyList = LocalConfig.getAllKeys();
        for ( String key : keyList ) {
            localConfig.putString( key, LocalConfig.get(key) );
        }
        return Collections.singletonList(localConfig);
    }
}
