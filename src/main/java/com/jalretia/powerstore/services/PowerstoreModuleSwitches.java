/*
 * Adds getters for the move-operation, store-manager override and indexer-manager switches to the
 * module's switch provider contract.
 */
package com.jalretia.powerstore.services;

import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface PowerstoreModuleSwitches extends ServiceSwitchProvider {
  ServiceSwitch getMoveOperationSwitch();

  ServiceSwitch getOverrideZimbraStoreManagerSwitch();

  ServiceSwitch getIndexerManagerSwitch();
}
