/*
 * Produces a Metadata object, passing problems to the given exception receiver.
 */
package com.jalretia.backup.v2;

import com.jalretia.utils.ExceptionReceiver;

public interface MetadataExtractor
{
  Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws Exception;
}
