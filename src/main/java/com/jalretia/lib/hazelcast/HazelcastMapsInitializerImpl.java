/*
 * Configures and prepares a fixed list of named Hazelcast maps, each paired with a persistent
 * HazelcastStore. getAllMapConfigs yields one MapConfig per name. For each name, initMaps fetches
 * its store and calls initMap, which reconciles the store with the cluster map in two passes and
 * then attaches an UpdateEntryListener built on the store. When a stored value and a cluster value
 * differ, the injected merge policy picks the winner, and that winner is written to whichever side
 * lost.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.EntryView;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.impl.SimpleEntryView;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.KeyNotFoundError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class HazelcastMapsInitializerImpl implements HazelcastMapsInitializer
{
  private final HazelcastStoresProvider    mHazelcastStoresProvider;
  private final HazelcastEntryMergePolicy  mHazelcastEntryMergePolicy;
  private final CronSchedulerService       mCronSchedulerService;
  /**
   * Map names handled here; getAllMapConfigs and initMaps both walk this list, giving one config
   * and one store per name.
   */
  private final List<String>               mMaps;
  /**
   * Used by the injected constructor: a single map named "jalretia".
   */
  private static final List<String> DEFAULT_MAPS = Collections.singletonList("jalretia");
  /**
   * Used as the asynchronous backup count, while the synchronous count is set to zero.
   */
  private static final int MAX_BACKUP = 3;

  @Inject
  public HazelcastMapsInitializerImpl( final HazelcastStoresProvider hazelcastStoresProvider,
      final HazelcastEntryMergePolicy hazelcastEntryMergePolicy,
      final CronSchedulerService cronSchedulerService )
  {
    this(hazelcastStoresProvider, hazelcastEntryMergePolicy, cronSchedulerService, DEFAULT_MAPS);
  }

  public HazelcastMapsInitializerImpl( final HazelcastStoresProvider hazelcastStoresProvider,
      final HazelcastEntryMergePolicy hazelcastEntryMergePolicy,
      final CronSchedulerService cronSchedulerService,
      List<String> maps )
  {
    this.mHazelcastStoresProvider = hazelcastStoresProvider;
    this.mHazelcastEntryMergePolicy = hazelcastEntryMergePolicy;
    this.mCronSchedulerService = cronSchedulerService;
    this.mMaps = maps;
  }

  @Override
  public Map<String, MapConfig> getAllMapConfigs()
  {
    HashMap<String, MapConfig> mapConfigs = new HashMap<>(mMaps.size());

    for (String mapName : mMaps) {
      MapConfig mapConfig = new MapConfig();
      // No synchronous backups and three asynchronous ones, and reads may be served from a local
      // backup copy.
      mapConfig.setBackupCount(0);
      mapConfig.setReadBackupData(true);
      mapConfig.setAsyncBackupCount(MAX_BACKUP);
      // Hazelcast receives the policy as a class name and creates its own instance for merges,
      // separate from the injected mHazelcastEntryMergePolicy used below.
      mapConfig.setMergePolicy(HazelcastEntryMergePolicy.class.getName());
      mapConfig.setName(mapName);
      mapConfig.setInMemoryFormat( InMemoryFormat.BINARY );
      mapConfigs.put(mapName, mapConfig);
    }

    return mapConfigs;
  }

  @Override
  public void initMaps(HazelcastInstance instance)
  {
    for( String mapName : mMaps )
    {
      // The store's own map name, not the list entry, decides which cluster map initMap works on.
      final HazelcastStore mapStore = mHazelcastStoresProvider.getStore(mapName);
      initMap(instance, mapStore);
    }
  }

  @Override
  public void initMap(final HazelcastInstance instance, final HazelcastStore mapStore)
  {
    final IMap <String, HazelcastEntry> map = instance.getMap( mapStore.getMapName() );
    // Reconcile persisted entries with the cluster map, keeping the merged value on both sides
    for(String key : mapStore.loadAllKeys())
    {
      final SimpleEntryView<String, HazelcastEntry> entryMap = new SimpleEntryView<>();
      // The cluster value is captured before the store is read, and it is null when the map lacks
      // the key.
      entryMap.setValue( map.get( key ) );

      final SimpleEntryView<String, HazelcastEntry> entryStore = new SimpleEntryView<>();

      HazelcastEntry entry = null;
      try {
        // A key listed by loadAllKeys may still be missing from the store; the key is then
        // skipped.
        entry = mapStore.get( key, true );
      } catch( KeyNotFoundError ignored ){}

      if( entry == null )
      {
        continue;
      }

      entryStore.setValue( entry );

      // Keys found only in the store are copied into the map unchanged.
      if( !map.containsKey( key ) )
      {
        map.set(key, entryStore.getValue());
      }
      else
      {
        // Equal values need no merge. Otherwise the policy gets the store entry first and the map
        // entry second. If it returns the map's value, the store is overwritten; any other result
        // replaces the map value.
        if( !entryStore.getValue().equals( entryMap.getValue() ) )
        {
          final HazelcastEntry newer = (HazelcastEntry) mHazelcastEntryMergePolicy.merge( mapStore.getMapName(), entryStore, entryMap );
          if( newer.equals( entryMap.getValue() ) )
          {
            mapStore.store( key, newer );
          }
          else
          {
            map.set( key, newer );
          }
        }
      }
    }

    // Persist entries that exist only in the cluster map
    for(String key : map.keySet())
    {
      // Keys handled in the first pass are already in the store, so only keys that exist just in
      // the map are persisted here.
      if( !mapStore.contains( key ) )
      {
        final EntryView entryView = map.getEntryView( key );
        mapStore.store( key, (HazelcastEntry) entryView.getValue() );
      }
    }

    // The listener is attached only after both passes, so the writes made during reconciliation do
    // not reach it.
    final EntryListener<String, HazelcastEntry> updateListener = new UpdateEntryListener<>( mapStore );
    map.addEntryListener(updateListener, true);
  }


}
