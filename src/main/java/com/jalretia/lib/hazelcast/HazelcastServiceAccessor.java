/*
 * Entry point to Hazelcast maps and topics that works before a cluster instance exists. Until
 * setInstance runs, map operations go to the store-backed MapsAccessor and instance operations to
 * a stub accessor. setInstance swaps in a real accessor, registers every recorded entry listener
 * on it, and notifies instance-set listeners; unsetInstance switches both accessors back. Reads
 * try the active accessor first and fall back to the store. sendMessage does request and reply
 * over a one-off reply topic with a timeout.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.MessageListener;
import com.hazelcast.query.Predicate;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Future;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.lib.Clock;

@Singleton
public class HazelcastServiceAccessor
{
  /**
   * Fixed for the object's lifetime; serves full listings, queries and read fallback, and is the
   * active accessor while no instance is set.
   */
  private final MapsAccessor mStoreAccessor;
  private final StubHazelcastInstanceAccessor mStubHazelcastInstanceAccessor;
  /**
   * Every listener registered through this class, keyed by the holder returned to its caller, so
   * setInstance can attach each again and update that holder's id.
   */
  private final Map<AtomicReference<String>, ZxPair<EntryListener<String, HazelcastEntry>, String>> mEarlyListenerMap;
  private MapsAccessor mMapsAccessor;
  private final HazelcastInstanceAccessorFactory mHazelcastInstanceAccessorFactory;
  private final HazelcastResponseHandlerFactory mHazelcastResponseHandlerFactory;

  private final Clock mClock;
  /**
   * Starts as the stub and handles topics, messaging, membership checks and listener registration.
   */
  private HazelcastInstanceAccessor mHazelcastInstanceAccessor;
  private List<HazelcastInstanceSettedListener> mHazelcastInstanceSettedListeners;
  /**
   * Moves from unsetted to setted on the first setInstance, and unsetInstance does not move it
   * back.
   */
  private AtomicReference<Status> mStatusAtomicReference;

  enum Status {
    setted, unsetted
  }

  @Inject
  public HazelcastServiceAccessor(
          final StubHazelcastInstanceAccessor stubHazelcastInstanceAccessor,
          final MapsAccessor storeAccessor,
          final HazelcastInstanceAccessorFactory hazelcastInstanceAccessorFactory,
          final HazelcastResponseHandlerFactory hazelcastResponseHandlerFactory,
      final Clock clock )
  {
      mStubHazelcastInstanceAccessor = stubHazelcastInstanceAccessor;
      mHazelcastInstanceAccessor = stubHazelcastInstanceAccessor;
      mStoreAccessor = storeAccessor;
      mMapsAccessor = storeAccessor;
      mHazelcastInstanceAccessorFactory = hazelcastInstanceAccessorFactory;
      mHazelcastResponseHandlerFactory = hazelcastResponseHandlerFactory;
      mClock = clock;
      mEarlyListenerMap = Collections.synchronizedMap(
              new HashMap<AtomicReference<String>, ZxPair<EntryListener<String, HazelcastEntry>, String>>()
      );
      mHazelcastInstanceSettedListeners = new ArrayList<>();
      mStatusAtomicReference = new AtomicReference<>(Status.unsetted);
  }

  public void set( String mapName, String key, Object value )
  {
    final HazelcastEntry entry;
    // A HazelcastEntry is stored as given; any other value is wrapped together with mClock.now().
    if (value instanceof  HazelcastEntry) {
      entry = (HazelcastEntry)value;
    } else {
      entry = new HazelcastEntry( value, mClock.now() );
    }
    ZELog.core.info( "hazelcast setting " + key + " in " + mapName + ": " + value);
    mMapsAccessor.setEntry( mapName, key, entry );
  }

  public void lock(String mapName, String key) {
    mMapsAccessor.lockEntry(mapName, key);
  }

  public void unlock(String mapName, String key) {
    mMapsAccessor.unlockEntry(mapName, key);
  }

  private MapsAccessor selectStoreAccessor(String mapName, String key)
  {
    // The active accessor is used only when it already holds the key, even a deleted one;
    // otherwise the store answers. For example, a key marked deleted in the cluster map is still
    // found there, so get with includeDeleted false throws instead of asking the store.
    if ( mMapsAccessor.contains(mapName, key)) {
      return mMapsAccessor;
    }
    return mStoreAccessor;
  }

  public Object get( String mapName, String key, boolean includeDeleted ) throws KeyNotFoundError
  {
    return selectStoreAccessor( mapName, key ).getEntry( mapName, key, includeDeleted ).getValue();
  }

  public HazelcastEntry getEntry( String mapName, String key, boolean includeDeleted ) throws KeyNotFoundError
  {
    return selectStoreAccessor( mapName, key ).getEntry( mapName, key, includeDeleted );
  }

  public Map<String, HazelcastEntry> getAllEntriesEvenDeleted(String mapName) {
    return mStoreAccessor.getAllEntriesEvenDeleted( mapName );
  }

  public void delete( String mapName, String key ) throws KeyNotFoundError
  {
    mMapsAccessor.delete(mapName, key);
  }

  public Map<String, Object> query( String mapName, Predicate predicate )
  {
    // Queries the store rather than the cluster map, then unwraps each HazelcastEntry to its
    // value.
    final Map<String, HazelcastEntry> entries = mStoreAccessor.query( mapName, predicate );
    final Map<String, Object> map = new HashMap<String, Object>();
    final Set<String> keys = entries.keySet();
    for( String key : keys )
    {
      map.put( key, entries.get( key ).getValue() );
    }
    return map;
  }

  public void setInstance( HazelcastInstance instance )
  {
    // The accessor is replaced before the replay, so the listeners below attach to the new
    // instance.
    mHazelcastInstanceAccessor = mHazelcastInstanceAccessorFactory.getHazelcastInstanceAccessor(instance);
    mMapsAccessor = mHazelcastInstanceAccessor;

    final Set<AtomicReference<String>> atomicReferences = mEarlyListenerMap.keySet();

    // Register on the new instance the listeners added before it was available
    synchronized( mEarlyListenerMap )
    {
      for (Iterator<AtomicReference<String>> atomicReferenceIterator = atomicReferences.iterator(); atomicReferenceIterator.hasNext(); ) {
        final AtomicReference<String> next = atomicReferenceIterator.next();
        final String value = mHazelcastInstanceAccessor.registerListener(mEarlyListenerMap.get( next ).first(), mEarlyListenerMap.get( next ).second());
        // The caller's holder now carries the id from the new instance; for a holder created
        // before readiness, its null becomes a real id.
        next.compareAndSet( next.get(), value );
      }
    }

    // Only the first call changes the status, but every call notifies all stored listeners.
    mStatusAtomicReference.compareAndSet( Status.unsetted, Status.setted );
    for( HazelcastInstanceSettedListener hazelcastInstanceSettedListener : mHazelcastInstanceSettedListeners ){
      hazelcastInstanceSettedListener.instanceSetted();
    }
  }

  public void addHazelcastInstanceSettedListener( HazelcastInstanceSettedListener hazelcastInstanceSettedListener ) {
    Status status = mStatusAtomicReference.get();
    // A listener added after the first setInstance runs at once and is not stored.
    if( status.equals( Status.setted ))
    {
      hazelcastInstanceSettedListener.instanceSetted();
    }
    else
    {
      mHazelcastInstanceSettedListeners.add(hazelcastInstanceSettedListener);
      // If setInstance changed the status between the first check and the add, the listener also
      // runs here.
      if( mStatusAtomicReference.get().equals( Status.setted ))
          hazelcastInstanceSettedListener.instanceSetted();
    }
  }

  public void unsetInstance()
  {
    // Only the accessors are reverted; the status, the recorded listeners and the instance-set
    // listeners stay as they are.
    mHazelcastInstanceAccessor = mStubHazelcastInstanceAccessor;
    mMapsAccessor = mStoreAccessor;
  }

  public @Nullable Object getNullable( String map, String attributeKey )
  {
    // Uses the same accessor choice as get but hides deleted entries, and gives null instead of
    // throwing.
    final HazelcastEntry entry = selectStoreAccessor( map, attributeKey ).getNullableEntry( map, attributeKey, false );
    if (entry != null) {
      return entry.getValue();
    } else {
      return null;
    }
  }

  public String registerTopic( String topicName, MessageListener<Container> handler )
  {
    return mHazelcastInstanceAccessor.registerTopic( topicName, handler );
  }

  public boolean unregisterTopic( String topicName, String registrationId )
  {
    return mHazelcastInstanceAccessor.unregisterTopic( topicName, registrationId );
  }


  public Future<Container, Exception> sendMessage( String destination, Container request )
  {
    return sendMessage( destination, request, 5000 );
  }

  public Future<Container, Exception> sendMessage( String destination, Container request, long timeout )
  {
    // The random id is stored in the request under replyTo and names the topic the handler listens
    // on.
    String replyTo = UUID.randomUUID().toString();
    request.putString( "replyTo", replyTo );
    HazelcastResponseHandler responseHandler = mHazelcastResponseHandlerFactory.createResponseHandler();
    // The handler subscribes before the request is published, so a reply that comes back at once
    // is still caught.
    String registrationId = registerTopic( replyTo, responseHandler );
    mHazelcastInstanceAccessor.sendMessage( destination, request );
    try
    {
      return responseHandler.getResponse( timeout );
    }
    finally
    {
      // getResponse blocks until a reply, the timeout or an interrupt, and the reply subscription
      // is then removed in every case.
      unregisterTopic( replyTo, registrationId );
    }
  }

  public boolean isNodeReachable( String node )
  {
    // With no instance, no node counts as reachable.
    if( mHazelcastInstanceAccessor.getInstance() != null )
    {
      final Set<Member> members = mHazelcastInstanceAccessor.getInstance().getCluster().getMembers();
      for ( Member member : members )
      {
        if( member.getStringAttribute( "name" ).equals( node ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  public void expire( String map, String key )
  {
    mMapsAccessor.expire( map, key );
  }

  public @Nullable AtomicReference<String> registerListener( EntryListener<String, HazelcastEntry> listener, String mapName ) {
    AtomicReference<String> value;
    // When the accessor is ready, the listener is attached now; otherwise the holder starts empty.
    // Either way it is recorded so setInstance can attach it later.
    if ( mHazelcastInstanceAccessor.isReady()) {
      value = new AtomicReference<>( mHazelcastInstanceAccessor.registerListener( listener, mapName ));
    } else {
      value = new AtomicReference<>( );
    }
    mEarlyListenerMap.put( value, new ZxPair<>( listener, mapName ) );
    return value;
  }

  public boolean unregisterListener( AtomicReference<String> listener, String mapName ) {
    // The record is dropped first. When the accessor is ready, the result is Hazelcast's removal
    // by the holder's current id; otherwise it is whether a record existed.
    boolean unregister = mEarlyListenerMap.remove(listener) != null;
    if ( mHazelcastInstanceAccessor.isReady()) {
      return mHazelcastInstanceAccessor.unregisterListener( listener.get(), mapName );
    }
    return unregister;
  }

  @VisibleForTesting
  public int getMapSize() {
    return mEarlyListenerMap.size();
  }
}
