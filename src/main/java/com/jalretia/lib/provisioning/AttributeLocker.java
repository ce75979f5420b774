/*
 * Declares locking and unlocking of one entry named by a string key.
 */
package com.jalretia.lib.provisioning;

public interface AttributeLocker {
    void lockEntry(String key);
    void unlockEntry(String key);
}
