/*
 * Adds no members; a PapiHandlerPopulator type specific to the mobile module.
 */
package com.jalretia.mobile.papi;

import com.jalretia.lib.PapiHandlerPopulator;

public interface MobilePapiHandlerPopulator extends PapiHandlerPopulator {
}
