/*
 * Interface under which the config module's handler populator is injected.
 */
package com.jalretia.config.papi;

import com.jalretia.lib.PapiHandlerPopulator;

public interface ConfigPapiHandlerPopulator extends PapiHandlerPopulator
{
}
