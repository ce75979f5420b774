/*
 * Guice assisted-injection factory for CleanConfigOperation; the @Assisted names tell its two
 * String arguments apart and must match the constructor's.
 */
package com.jalretia.op.config;

import com.google.inject.assistedinject.Assisted;

public interface CleanConfigOperationFactory {
    CleanConfigOperation create(@Assisted(value = "mapName") String mapName,
                                @Assisted(value = "requester") String requester);
}
