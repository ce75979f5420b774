/*
 * Implements the native body type encoder with a method that writes nothing, whatever integer type
 * is given.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.NativeBodyTypeEncoder;

import java.io.IOException;

public
class StubNativeBodyTypeEncoder implements NativeBodyTypeEncoder
{

  @Override
  public void encode(AsWriter writer, int type) throws IOException
  {

  }
}
