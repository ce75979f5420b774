/*
 * Answers delegated-admin questions by querying the shared Hazelcast map with a predicate. The
 * predicate picks non-deleted delegated entries by account prefix, by domain suffix, or all of
 * them. Each distinct combined id is then loaded as one DelegatedConfig through the config
 * provider. The helper methods only work on those lists: they test for emptiness, take the account
 * or domain half of each config, or scan for a matching domain. Results come back in hash-set
 * order, not in any sorted order.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.hazelcast.query.Predicate;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DelegatedConfigAccessor
{
  private HazelcastServiceAccessor mHazelcastServiceAccessor;
  private ConfigProvider mConfigProvider;
  private static final String mHazelcastMap = "jalretia";

  @Inject
  public DelegatedConfigAccessor( HazelcastServiceAccessor hazelcastServiceAccessor, ConfigProvider configProvider )
  {
    this.mHazelcastServiceAccessor = hazelcastServiceAccessor;
    this.mConfigProvider = configProvider;
  }

  public List<DelegatedConfig> getDelegConfigListByAccount( String accountId )
  {
    // Passes false so that entries marked deleted are left out.
    return queryDelegConfigList( new DelegatedConfigByAccountPredicate( accountId, false ) );
  }

  public List<DelegatedConfig> getDelegConfigListByDomain( String domainId )
  {
    return queryDelegConfigList( new DelegatedConfigByDomainPredicate( domainId, false ) );
  }

  public List<DelegatedConfig> getAllDelegConfig( )
  {
    return queryDelegConfigList( new AllDelegatedConfigPredicate( false ) );
  }

  //given account id return if it is delegated admin
  public boolean accountIsDelegAdmin( String accountId )
  {
    // True when at least one non-deleted delegated entry's id starts with the given account id,
    // compared in lower case.
    return ! getDelegConfigListByAccount( accountId ).isEmpty();
  }

  //given account id returns domain list to which the account is admin
  public List<String> getAdministratedDomainsOfAdmin( String accountId )
  {
    List<String> domainList = new ArrayList<String>();
    List<DelegatedConfig> delegatedConfigListByAccount = getDelegConfigListByAccount( accountId );

    for( DelegatedConfig delegatedConfig : delegatedConfigListByAccount )
    {
      // Each config adds its domain half; the combined ids are already distinct, so each grant
      // gives one entry.
      domainList.add( delegatedConfig.getDomainId() );
    }
    return domainList;
  }

  //given a domain id, returns if it has a delegated admin
  public boolean domainHasDelegAdmin( String domainId )
  {
    return ! getDelegConfigListByDomain( domainId ).isEmpty();
  }

  //given a domain id, returns the list of admins of the domain
  public List<String> getDelegAdminListOfDomain( String domainId )
  {
    List<String> adminList = new ArrayList<String>();
    List<DelegatedConfig> delegatedConfigListByDomain = getDelegConfigListByDomain( domainId );

    for( DelegatedConfig delegatedConfig : delegatedConfigListByDomain )
    {
      adminList.add( delegatedConfig.getAccountId() );
    }
    return adminList;
  }

  //given an account id and a domain id, returns if that account is delegate admin of the domain
  public boolean accountIsDelegAdminOfDomain( String accountId, String domainId )
  {
    List<DelegatedConfig> delegatedConfigListByAccount = getDelegConfigListByAccount( accountId );

    for( DelegatedConfig delegatedConfig: delegatedConfigListByAccount )
    {
      // Returns at the first config whose domain half equals the given id exactly.
      if ( delegatedConfig.getDomainId().equals( domainId )  )
      {
        return true;
      }
    }
    return false;
  }

  private List<DelegatedConfig> queryDelegConfigList( Predicate query )
  {
    Map<String, Object> resultMap = mHazelcastServiceAccessor.query( mHazelcastMap, query );
    List<DelegatedConfig> result = new ArrayList<>();
    // The map holds one entry per attribute, so a config with two stored attributes gives two
    // matching keys; collecting the combined ids in a set loads that config only once.
    Set<String> accountConcatenateDomainIdSet = new HashSet<>();

    for( Map.Entry<String, Object> entry : resultMap.entrySet())
    {
      // Each key parses back into an attribute instance id whose object id carries the combined
      // account-and-domain string.
      String accountConcatenateDomainId = AttributeInstanceId.fromString( entry.getKey() ).getObjectId().getId();
      accountConcatenateDomainIdSet.add( accountConcatenateDomainId );
    }

    for( String accountConcatenateDomainId : accountConcatenateDomainIdSet )
    {
      result.add( mConfigProvider.getDelegatedConfig( accountConcatenateDomainId ) );
    }

    return result;
  }

}
