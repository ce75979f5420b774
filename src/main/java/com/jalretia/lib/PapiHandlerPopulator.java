/*
 * Callback that fills a PapiHandlerProviderMap with action handlers.
 */
package com.jalretia.lib;

public interface PapiHandlerPopulator {
  void populate(PapiHandlerProviderMap providerMap);
}
