/*
 * Exposes the operation manager as a Service that can be started and stopped.
 */
package com.jalretia.op;

import com.jalretia.lib.switches.Service;

public interface OperationManagerService extends Service {
}
