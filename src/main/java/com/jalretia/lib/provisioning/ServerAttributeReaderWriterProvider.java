/*
 * Builds attribute readers and writers for one server. Each is a HazelcastObjectAccessor that
 * shares the injected clock and Hazelcast accessor. The server's ObjectId is built from
 * ConfigType.server and server.getId() on every getId call, not fixed at creation.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;

import org.openzal.zal.Server;
import org.openzal.zal.lib.Clock;

@SuppressWarnings("WeakerAccess")
public class ServerAttributeReaderWriterProvider
{

  private final Clock                       mClock;
  private final HazelcastServiceAccessor    mAccessor;

  @Inject
  public ServerAttributeReaderWriterProvider(
    Clock clock,
    HazelcastServiceAccessor accessor
  )
  {
    mClock = clock;
    mAccessor = accessor;
  }

  public AttributeWriter createAttributeWriterForServer(final Server server)
  {
    // The same accessor type is returned here as a writer and below as a reader, so it implements
    // both interfaces.
    return new HazelcastObjectAccessor(mAccessor, mClock, new ObjectIdAccessor(){
      @Override
      public ObjectId getId()
      {
        return new ObjectId(ConfigType.server, server.getId());
      }
    });
  }

  public AttributeReader createAttributeReaderForServer(final Server server)
  {
    return new HazelcastObjectAccessor(mAccessor, mClock, new ObjectIdAccessor(){
      @Override
      public ObjectId getId()
      {
        return new ObjectId(ConfigType.server, server.getId());
      }
    });
  }
}
