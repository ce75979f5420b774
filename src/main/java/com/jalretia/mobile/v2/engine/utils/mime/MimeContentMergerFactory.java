/*
 * Chooses the MimeMerger for a command's context and its replace flag.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.Context;

public interface MimeContentMergerFactory
{
  MimeMerger make(Context ctxt, boolean replaceMime);
}
