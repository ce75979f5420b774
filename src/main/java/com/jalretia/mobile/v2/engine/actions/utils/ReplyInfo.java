/*
 * Immutable pair of a reply or forward type and the id of the item it points to, as returned by
 * ReplyInfoExtractor.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.mobile.v2.engine.actions.ReplyType;

import javax.annotation.Nullable;

import org.openzal.zal.ZimbraItemId;

public class ReplyInfo {

  private final ZimbraItemId mZimbraItemId;

  private final ReplyType mReplyType;

  /**
   * Empty result: the type is Unknown and getZimbraId returns null.
   */
  public ReplyInfo() {
    mReplyType = ReplyType.Unknown;
    mZimbraItemId = null;
  }

  public ReplyInfo(ZimbraItemId zimbraItemId, ReplyType replyType) {
    mZimbraItemId = zimbraItemId;
    mReplyType = replyType;
  }

  public ReplyType getReplyType() {
    return mReplyType;
  }

  @Nullable
  public ZimbraItemId getZimbraId() {
    return mZimbraItemId;
  }
}
