/*
 * Service type for the operation log, started and stopped through the Service contract.
 */
package com.jalretia.core.oplog;

import com.jalretia.lib.switches.Service;

public interface OperationLogService extends Service {
}
