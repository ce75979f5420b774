/*
 * Selects entries whose key parses as an AttributeInstanceId of config type delegated, skipping
 * entries marked deleted unless includeDeleted was true. Keys that do not parse make fromString
 * throw.
 */
package com.jalretia.lib.provisioning;

import com.hazelcast.query.Predicate;
import com.jalretia.lib.hazelcast.HazelcastEntry;

import java.util.Map;

/**
 * Hazelcast predicate accepting all delegated config entries
 */
public class AllDelegatedConfigPredicate implements Predicate {
    private final boolean mIncludeDeleted;

    public AllDelegatedConfigPredicate(boolean includeDeleted) {
        mIncludeDeleted = includeDeleted;
    }

    @Override
    public boolean apply(Map.Entry mapEntry) {

        ObjectId objectId   = AttributeInstanceId.fromString((String) mapEntry.getKey()).getObjectId();
        ConfigType configType = objectId.getConfigType();

        return (!((HazelcastEntry)mapEntry.getValue()).isDeleted() || mIncludeDeleted) &&
               (configType == ConfigType.delegated);
    }
}
