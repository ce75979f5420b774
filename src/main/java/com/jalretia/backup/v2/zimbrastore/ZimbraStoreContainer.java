/*
 * Declares one call, getContainers, returning a list of Container objects.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;

import java.util.List;

public interface ZimbraStoreContainer {

    List<Container> getContainers();
}
