/*
 * Picks the merger for a smart forward: a new DoNothingMerger when replaceMime is set, otherwise
 * an attachment merger if the account enables RFC822 smart forward, else the shared inline merger.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;

@Singleton
public class SmartForwardMimeContentMergerFactory implements MimeContentMergerFactory
{
  private final InlineMimeMerger mInlineMimeMerger;
  private final MimeProvider     mMimeProvider;

  @Inject
  public SmartForwardMimeContentMergerFactory(
    InlineMimeMerger inlineMimeMerger,
    MimeProvider mimeProvider
  )
  {
    mInlineMimeMerger = inlineMimeMerger;
    mMimeProvider = mimeProvider;
  }

  @Override
  public MimeMerger make(Context ctxt, boolean replaceMime)
  {
    if (replaceMime) {
      return new DoNothingMerger();
    } else {
      if(ctxt.getAccount().isMobileSmartForwardRFC822Enabled()) {
        // A new AttachmentMimeMerger on each call, given the same MimeProvider, whereas the inline
        // merger is one shared singleton.
        return new AttachmentMimeMerger(mMimeProvider);
      } else {
        return mInlineMimeMerger;
      }
    }
  }
}
