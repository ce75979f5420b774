// Stand-in for the host mail server's API (org.openzal.zal): extracts the text of an attachment for indexing.
package org.openzal.zal.index;

import javax.activation.DataSource;

public interface Indexer
{
  boolean canHandle(String contentType, String extension);

  String extractPlainText(DataSource data, String contentType, String extension, String fileName);
}
