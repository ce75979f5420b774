/*
 * The two callbacks a tracking request runs: one for a first registration, given a receiver for
 * immediate changes, and one for an existing registration.
 */
package com.jalretia.mobile.v2.engine.notifier;

public interface TrackCallbackHandler
{
  void onFirstRegistration( ChangesCollector.ChangesCollectorOnFirstReceiver receiver ) throws Exception;

  void onAlreadyRegistered() throws Exception;
}
