package com.jalretia.lib;

import io.netty.util.concurrent.GenericFutureListener;

/**
 * A typed version of the {@link GenericFutureListener} interface
 * the provides extra type safety.
 */
public interface FutureListener<V, E extends Exception>
        extends GenericFutureListener<Future<V, E>>
{
}
