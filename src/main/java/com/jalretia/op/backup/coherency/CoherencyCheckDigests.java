/*
 * Contract for checking the set of used digests, given the listener that CoherencyCheck may
 * register on the default store.
 */
package com.jalretia.op.backup.coherency;

import java.util.Set;

public interface CoherencyCheckDigests
{
  void check(Set<String> usedDigests, NewDigestsListener newDigestsListener);
}
