/*
 * Contract for writing a list of category names to an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.util.List;

public interface CategoriesEncoder
{
  void encode(AsWriter asWriter, List<String> categoriesNames) throws IOException;
}
