/*
 * Contract for writing a content class to an AsWriter, controlled by an includeTag flag.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface ContentClassEncoder
{
  void encode(AsWriter writer, boolean includeTag) throws IOException;
}
