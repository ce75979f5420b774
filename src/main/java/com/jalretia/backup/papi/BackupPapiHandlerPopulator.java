package com.jalretia.backup.papi;

import com.jalretia.lib.PapiHandlerPopulator;

/**
 * A class that should register handlers used by the backup module.
 */
public interface BackupPapiHandlerPopulator extends PapiHandlerPopulator {

}
