/*
 * Selects Hazelcast map entries of delegated configs whose combined id starts with a given account
 * id. Both sides are compared in lower case, and deleted entries are skipped unless the caller
 * asks to keep them.
 */
package com.jalretia.lib.provisioning;

import com.hazelcast.query.Predicate;
import com.jalretia.lib.hazelcast.HazelcastEntry;

import java.util.Map;

public class DelegatedConfigByAccountPredicate implements Predicate
{
  private final String mAccountId;
  private final boolean mIncludeDeleted;

  public DelegatedConfigByAccountPredicate( String accountId, boolean includeDeleted )
  {
    mAccountId = accountId.toLowerCase();
    mIncludeDeleted = includeDeleted;
  }

  @Override
  public boolean apply( Map.Entry mapEntry)
  {
    ObjectId objectId = AttributeInstanceId.fromString( (String)mapEntry.getKey() ).getObjectId();
    String accountConcatenateDomainId = objectId.getId();
    ConfigType configType = objectId.getConfigType();

    // Example: account AB12 is stored as ab12 and matches an id that begins with ab12 when the
    // entry is live. The HazelcastEntry cast runs only after the prefix has matched.
    return
      accountConcatenateDomainId.toLowerCase().startsWith( mAccountId )
        &&
      (
        ! ( ( HazelcastEntry )mapEntry.getValue() ).isDeleted() ||
          mIncludeDeleted
      )
        &&
      configType == ConfigType.delegated;
  }

}
