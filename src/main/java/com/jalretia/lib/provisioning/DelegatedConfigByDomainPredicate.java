/*
 * Selects delegated-config map entries whose combined id ends with a given domain id, lower-casing
 * both sides, and drops deleted entries unless includeDeleted is true.
 */
package com.jalretia.lib.provisioning;

import com.hazelcast.query.Predicate;
import com.jalretia.lib.hazelcast.HazelcastEntry;

import java.util.Map;

public class DelegatedConfigByDomainPredicate implements Predicate
{
  private final String mDomainId;
  private final boolean mIncludeDeleted;

  public DelegatedConfigByDomainPredicate( String domainId, boolean includeDeleted )
  {
    mDomainId = domainId.toLowerCase();
    mIncludeDeleted = includeDeleted;
  }

  @Override
  public boolean apply( Map.Entry mapEntry)
  {
    ObjectId objectId = AttributeInstanceId.fromString( (String)mapEntry.getKey() ).getObjectId();
    String accountConcatenateDomainId = objectId.getId();
    ConfigType configType = objectId.getConfigType();

    // A suffix that does not match short-circuits the check, so the value is cast to
    // HazelcastEntry only for ids that end with the domain; a value of another type there throws
    // ClassCastException.
    return
      accountConcatenateDomainId.toLowerCase().endsWith( mDomainId )
        &&
      (
        ! ( ( HazelcastEntry )mapEntry.getValue() ).isDeleted() ||
          mIncludeDeleted
      )
        &&
      configType == ConfigType.delegated;
  }
}
