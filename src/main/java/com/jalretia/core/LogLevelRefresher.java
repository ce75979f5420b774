/*
 * Applies a new severity level to the program's log writers.
 */
package com.jalretia.core;

import com.jalretia.lib.log.SeverityLevel;

public interface LogLevelRefresher
{
	void refreshLogLevel(SeverityLevel newLevel);
}
