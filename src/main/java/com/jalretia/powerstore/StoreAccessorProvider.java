/*
 * Looks up the StoreAccessor for a volume id; MoveOperationService passes a StoreVolume's getId()
 * value.
 */
package com.jalretia.powerstore;

public interface StoreAccessorProvider {
    StoreAccessor get(String message_volume);
}
