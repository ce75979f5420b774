/*
 * Assisted factory that builds a SyncEncoder for a given Context.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.Context;

public interface SyncEncoderFactory {
  SyncEncoder create(Context context);
}
