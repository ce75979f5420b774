/*
 * Both file writers call it once per line, outside their lock, and append the level and message
 * after it.
 */
package com.jalretia.lib.log.writers;

import com.jalretia.lib.log.LogContext;

/**
 * Builds the prefix a file writer puts before each message, from the log context.
 */
public interface ZELogInfoExtractor {
    String extractInfo(LogContext logContext);
}
