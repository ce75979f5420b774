/*
 * Listener type whose notifications carry this package's Future, which has both a value type and a
 * checked failure type.
 */
package com.jalretia.lib;

import io.netty.util.concurrent.GenericProgressiveFutureListener;

public interface ProgressiveFutureListener<V, E extends Exception> extends GenericProgressiveFutureListener<Future<V, E>> {
}
