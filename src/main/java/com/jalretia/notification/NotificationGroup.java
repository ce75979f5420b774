/*
 * Enumerates notification groups, each carrying the label that toString returns, and maps some
 * module names to a group through fromModule.
 */
package com.jalretia.notification;

import com.jalretia.op.ModuleName;

import java.util.HashMap;
import java.util.Map;

public enum NotificationGroup {
    CORE("ZxCore"),
    ADMIN("ZxAdmin"),
    BACKUP("ZxBackup"),
    MOBILE("ZxMobile"),
    POWERSTORE("ZxPowerstore"),
    CHAT("ZxChat"),
    LICENSE("License"),
    CONFIG("ZxConfig"),
    JALRETIA_UPDATE("JalreTia Update"),
    JAVA_MEMORY_SETTINGS("Java Memory Settings"),
    TRIAL("Trial");

    private final String mGroup;

    /**
     * Only seven modules have a group. LICENSE, JALRETIA_UPDATE, JAVA_MEMORY_SETTINGS and TRIAL
     * can't be reached through fromModule.
     */
    private static Map<ModuleName, NotificationGroup> moduleToGroup = new HashMap<>(6);

    static {
        moduleToGroup.put(ModuleName.CORE, CORE);
        moduleToGroup.put(ModuleName.BACKUP, BACKUP);
        moduleToGroup.put(ModuleName.MOBILE, MOBILE);
        moduleToGroup.put(ModuleName.ADMIN, ADMIN);
        moduleToGroup.put(ModuleName.CHAT, CHAT);
        moduleToGroup.put(ModuleName.POWERSTORE, POWERSTORE);
        moduleToGroup.put(ModuleName.CONFIG, CONFIG);
    }

    NotificationGroup(String group) {
        mGroup = group;
    }

    /**
     * Yields the label rather than the constant name, so JALRETIA_UPDATE prints "JalreTia Update".
     */
    @Override
    public String toString() {
        return mGroup;
    }

    /**
     * Looks up the group for a module; a module missing from the map, null included, raises a
     * RuntimeException instead of returning null.
     */
    public static NotificationGroup fromModule(ModuleName module) {
        if(!moduleToGroup.containsKey(module)) {
            throw new RuntimeException("invalid module " + module);
        }
        return moduleToGroup.get(module);
    }
}
