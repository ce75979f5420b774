/*
 * Contract for writing a contact's list of category strings to an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.util.List;

public interface ContactsCategoriesEncoder
{
  void encode(AsWriter asWriter, List<String> categories) throws IOException;
}
