/*
 * Builds Hazelcast-backed readers and writers for one domain, each keyed by an object id of domain
 * type and that domain's id.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;

import org.openzal.zal.Domain;
import org.openzal.zal.lib.Clock;

public class DomainAttributeReaderWriterProvider
{
  private final Clock mClock;
  private final HazelcastServiceAccessor mAccessor;

  @Inject
  public DomainAttributeReaderWriterProvider(
      Clock clock, HazelcastServiceAccessor hazelcastConnection)
  {
    mClock = clock;
    mAccessor = hazelcastConnection;
  }

  public AttributeWriter createAttributeWriterForDomain( final Domain domain )
  {
    // The anonymous ObjectIdAccessor calls domain.getId() on every lookup instead of storing the
    // result, so each key is built from the domain as it is at that moment.
    return new HazelcastObjectAccessor(mAccessor, mClock,
      new ObjectIdAccessor()
      {
        @Override
        public ObjectId getId()
        {
          return new ObjectId( ConfigType.domain, domain.getId() );
        }
      });
  }

  public AttributeReader createAttributeReaderForDomain(final Domain domain )
  {
    // This reader is returned bare, without the AttributeReaderAggregator wrapper that the global
    // reader gets.
    return new HazelcastObjectAccessor(mAccessor, mClock,
      new ObjectIdAccessor()
      {
        @Override
        public ObjectId getId()
        {
          return new ObjectId( ConfigType.domain, domain.getId() );
        }
      });
  }
}
