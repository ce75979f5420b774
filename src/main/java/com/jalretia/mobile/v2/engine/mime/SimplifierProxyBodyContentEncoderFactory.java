/*
 * Assisted-injection factory that builds a BodyContentEncoder wrapping the given proxied encoder.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;

public interface SimplifierProxyBodyContentEncoderFactory
{
  BodyContentEncoder create(BodyContentEncoder proxied);
}
