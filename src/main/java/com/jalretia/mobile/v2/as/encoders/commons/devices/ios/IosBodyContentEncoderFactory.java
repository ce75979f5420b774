/*
 * Assisted-inject factory that builds an IosBodyContentEncoder around a given wrapped
 * BodyContentEncoder.
 */
package com.jalretia.mobile.v2.as.encoders.commons.devices.ios;

import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;

public interface IosBodyContentEncoderFactory
{
  IosBodyContentEncoder create(BodyContentEncoder bodyContentEncoder);
}
