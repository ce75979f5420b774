/*
 * Always makes a fresh DoNothingMerger, ignoring the context and the replaceMime flag.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.Context;

public class DoNothingMimeContentMergerFactory implements MimeContentMergerFactory
{
  @Override
  public MimeMerger make(Context context, boolean replaceMime)
  {
    return new DoNothingMerger();
  }
}
