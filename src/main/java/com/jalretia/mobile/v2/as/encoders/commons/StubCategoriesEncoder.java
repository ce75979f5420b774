/*
 * Implements CategoriesEncoder as a no-op, so any category list, empty or not, writes nothing.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.util.List;

public class StubCategoriesEncoder implements CategoriesEncoder {
  @Override
  public void encode(AsWriter writer, List<String> categories) throws IOException {
  }
}
