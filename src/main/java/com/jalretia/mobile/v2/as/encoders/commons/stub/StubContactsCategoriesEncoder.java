/*
 * Implements the contacts categories encoder as a no-op: the category list is ignored and nothing
 * is written, even when the list is non-empty.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.ContactsCategoriesEncoder;

import java.io.IOException;
import java.util.List;

public
class StubContactsCategoriesEncoder implements ContactsCategoriesEncoder
{
  @Override
  public void encode(final AsWriter asWriter, final List<String> categories) throws IOException
  {

  }
}
