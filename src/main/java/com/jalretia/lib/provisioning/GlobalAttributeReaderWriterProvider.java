/*
 * Creates Hazelcast-backed writer, locker and reader objects for the single global config, all
 * addressing the object id made of the global type and GlobalConfig.sId. Every call builds a new
 * accessor, and only the reader is wrapped in an AttributeReaderAggregator.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;

import org.openzal.zal.lib.Clock;

public class GlobalAttributeReaderWriterProvider
{
  private final Clock mClock;
  private final HazelcastServiceAccessor mAccessor;

  @Inject
  public GlobalAttributeReaderWriterProvider(
      Clock clock, HazelcastServiceAccessor hazelcastConnection)
  {
    mClock = clock;
    mAccessor = hazelcastConnection;
  }

  public AttributeWriter createAttributeWriterForGlobal()
  {
    return new HazelcastObjectAccessor(mAccessor, mClock,
      new ObjectIdAccessor()
      {
        @Override
        public ObjectId getId()
        {
          // GlobalConfig.sId is read at each lookup, so a later change to that static field
          // changes the keys used.
          return new ObjectId( ConfigType.global, GlobalConfig.sId );
        }
      });
  }

  public AttributeLocker createAttributeLockerForGlobal()
  {
    return new HazelcastObjectAccessor(mAccessor, mClock,
      new ObjectIdAccessor()
      {
        @Override
        public ObjectId getId()
        {
          return new ObjectId( ConfigType.global, GlobalConfig.sId );
        }
      });
  }

  public AttributeReader createAttributeReaderForGlobal()
  {
    // Reads go through the aggregator, which is given the bare accessor as its only source.
    return new AttributeReaderAggregator(
      new HazelcastObjectAccessor(mAccessor, mClock,
        new ObjectIdAccessor()
        {
          @Override
          public ObjectId getId()
          {
            return new ObjectId( ConfigType.global, GlobalConfig.sId  );
          }
        }));
  }
}
