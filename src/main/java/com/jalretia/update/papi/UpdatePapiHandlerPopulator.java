/*
 * Adds no members; gives the update module's populator its own type.
 */
package com.jalretia.update.papi;

import com.jalretia.lib.PapiHandlerPopulator;

public interface UpdatePapiHandlerPopulator extends PapiHandlerPopulator {}
