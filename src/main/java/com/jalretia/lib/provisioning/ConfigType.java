/*
 * The six levels a configuration or attribute reader can belong to.
 */
package com.jalretia.lib.provisioning;

public enum ConfigType {
    account,
    domain,
    cos,
    global,
    server,
    delegated
}
