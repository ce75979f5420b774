/*
 * Picks the merger for a smart reply: a new DoNothingMerger when replaceMime is set, otherwise the
 * shared inline merger whatever the account's RFC822 setting, so replies never embed the original
 * as an attachment.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;

@Singleton
public class SmartReplyMimeContentMergerFactory implements MimeContentMergerFactory
{
  private final InlineMimeMerger mInlineMimeMerger;

  @Inject
  public SmartReplyMimeContentMergerFactory(
    InlineMimeMerger inlineMimeMerger
  )
  {
    mInlineMimeMerger = inlineMimeMerger;
  }

  @Override
  public MimeMerger make(Context ctxt, boolean replaceMime)
  {
    if (replaceMime) {
      return new DoNothingMerger();
    } else {
      return mInlineMimeMerger;
    }
  }
}
