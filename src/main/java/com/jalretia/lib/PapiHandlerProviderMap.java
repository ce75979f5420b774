/*
 * Action-to-handler map that a PapiHandlerPopulator fills through populate and put, and that
 * callers then query by action name. Each action can be registered only once.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.UnableToFindHandlerError;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PapiHandlerProviderMap implements PapiHandlerProvider, Iterable<Map.Entry<String, ZEPAPIHandler>> {

  private final HashMap<String, ZEPAPIHandler> mHandlerMap;

  public PapiHandlerProviderMap(){
    mHandlerMap = new HashMap<>();
  }

  public void populate(PapiHandlerPopulator populator){
    populator.populate(this);
  }

  public void put(
      String action,
      ZEPAPIHandler papiHandler
  ){
    // Registering the same action twice throws, so one handler cannot silently replace another.
    if(mHandlerMap.containsKey(action)){
      throw new RuntimeException("Handler " + action + " redefined");
    }

    mHandlerMap.put(
        action,
        papiHandler
    );
  }

  @NotNull
  @Override
  public ZEPAPIHandler getHandler(String action) throws UnableToFindHandlerError {
    ZEPAPIHandler handler = mHandlerMap.get(action);
    // Unknown actions give UnableToFindHandlerError, which keeps the @NotNull promise on the
    // return value.
    if(handler == null){
      throw new UnableToFindHandlerError(action);
    }
    return handler;
  }

  @Override
  public Collection<String> handlerList() {
    // Returns the map's live key set, so later put calls show up in it and removing a key from it
    // also removes the handler.
    return mHandlerMap.keySet();
  }

  @Override
  public Iterator<Map.Entry<String, ZEPAPIHandler>> iterator() {
    // Iterates over a copy of the map, so a put made during iteration does not cause a
    // ConcurrentModificationException.
    return new HashMap<>(mHandlerMap).entrySet().iterator();
  }
}
