/*
 * Relays changes in a Hazelcast map of configuration entries to listeners registered per attribute
 * instance. Each add, update or removal event key is parsed into an attribute instance id. Every
 * registered id for which configProvider.isInherited(registered, changed) holds has its listener
 * called with a value from getUpdatedValue. Registration, unregistration and event handling all
 * share one map, and eviction and map-wide events are ignored.
 */
package com.jalretia.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.MapEvent;
import com.jalretia.lib.hazelcast.HazelcastEntry;
import com.jalretia.lib.provisioning.AttributeInstanceId;
import com.jalretia.lib.provisioning.AttributeReader;
import com.jalretia.lib.provisioning.ConfigProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Singleton
public class ConfigListenerManager implements EntryListener<String, HazelcastEntry>
{
  /**
   * Holds one listener per attribute instance id. Registering a second listener for an id already
   * present replaces the first, while one listener may sit under many ids.
   */
  private final HashMap<AttributeInstanceId, ConfigListener> sAttributeInstanceIdListenerMap;
  private final ConfigProvider                               mConfigProvider;

  @Inject
  public ConfigListenerManager(ConfigProvider configProvider)
  {
    mConfigProvider = configProvider;
    sAttributeInstanceIdListenerMap = new HashMap<AttributeInstanceId, ConfigListener>();
  }

  @VisibleForTesting
  public HashMap<AttributeInstanceId, ConfigListener> getRegisteredListener()
  {
    return sAttributeInstanceIdListenerMap;
  }

  public void registerOnAttributeInstanceId(ConfigListener entryListener, Collection<AttributeInstanceId> keys)
  {
    for (AttributeInstanceId key : keys) {
      sAttributeInstanceIdListenerMap.put(key, entryListener);
    }
  }

  /**
   * Walks the whole map and removes every id whose listener equals the given one, using the
   * iterator so the walk stays valid. An unknown listener changes nothing.
   */
  public void unregister(ConfigListener configListener)
  {
    Iterator<Map.Entry<AttributeInstanceId, ConfigListener>> listenersIterator = sAttributeInstanceIdListenerMap.entrySet().iterator();
    while (listenersIterator.hasNext()) {
      Map.Entry<AttributeInstanceId, ConfigListener> listenersEntry = listenersIterator.next();
      if (listenersEntry.getValue().equals(configListener)) {
        listenersIterator.remove();
      }
    }
  }

  private void notifyListeners(HazelcastEntry entry, AttributeInstanceId attributeInstanceId)
  {
    for (Map.Entry<AttributeInstanceId, ConfigListener> listenerEntry : sAttributeInstanceIdListenerMap.entrySet()) {
      AttributeInstanceId registeredAttributeInstanceId = listenerEntry.getKey();
      // The registered id goes first and the changed id second. One change can thus notify several
      // listeners, each getting a value computed for its own registered id.
      if (mConfigProvider.isInherited(registeredAttributeInstanceId, attributeInstanceId)) {
        listenerEntry.getValue().update(getUpdatedValue(entry, registeredAttributeInstanceId));
      }
    }
  }

  private Object getUpdatedValue(HazelcastEntry entry, AttributeInstanceId registeredAttributeInstanceId)
  {
    Object value;
    // A deleted or removed entry gives no value to pass on, so the value is read again for the
    // registered instance.
    if (entry == null || entry.isDeleted()) {
      AttributeReader reader = mConfigProvider.getAttributeReaderFromAttributeInstanceId(registeredAttributeInstanceId);
      value = registeredAttributeInstanceId.getAttribute().read(reader);
    }
    else {
      // Otherwise the event's value is passed unchanged to every matching listener.
      value = entry.getValue();
    }
    return value;
  }

  @Override
  public void entryAdded(EntryEvent<String, HazelcastEntry> entryEvent)
  {
    AttributeInstanceId attributeInstanceId = AttributeInstanceId.fromString(entryEvent.getKey());
    notifyListeners(entryEvent.getValue(), attributeInstanceId);

  }

  @Override
  public void entryRemoved(EntryEvent<String, HazelcastEntry> entryEvent)
  {
    AttributeInstanceId attributeInstanceId = AttributeInstanceId.fromString(entryEvent.getKey());
    // On removal the event value can be null, which makes getUpdatedValue read the attribute again
    // for each registered id.
    notifyListeners(entryEvent.getValue(), attributeInstanceId);
  }

  @Override
  public void entryUpdated(EntryEvent<String, HazelcastEntry> entryEvent)
  {
    AttributeInstanceId attributeInstanceId = AttributeInstanceId.fromString(entryEvent.getKey());
    notifyListeners(entryEvent.getValue(), attributeInstanceId);

  }

  @Override
  public void entryEvicted(EntryEvent<String, HazelcastEntry> event)
  {

  }

  @Override
  public void mapEvicted(MapEvent event)
  {

  }

  @Override
  public void mapCleared(MapEvent event)
  {

  }
}
