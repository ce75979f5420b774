/*
 * Holds one move of a MoveItems or ItemOperations request. The constructor takes nullable values,
 * in the order dstFldId, conversationId, options, srcMsgId, srcFldId, and wraps each in an
 * Optional, so any of them can be absent.
 */
package com.jalretia.mobile.v2.as.commands.types;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.ItemOperationOptions;

import org.jetbrains.annotations.Nullable;

/**
 * One Move of a MoveItems or ItemOperations request: the item, its folder and the destination.
 */
public class MoveData
{
  private final Optional<String>               mDstFldId;
  private final Optional<String>               mConversationId;
  private final Optional<ItemOperationOptions> mOptions;
  private final Optional<String>               mSrcMsgId;
  private final Optional<String>               mSrcFldId;

  /**
   * Callers must pass the arguments in this exact order; all five types except options are String,
   * so a swap would not be caught by the compiler.
   */
  public MoveData(
    @Nullable String dstFldId,
    @Nullable String conversationId,
    @Nullable ItemOperationOptions options,
    @Nullable String srcMsgId,
    @Nullable String srcFldId
  )
  {
    // A null argument gives an absent Optional.
    mDstFldId = new Optional<String>(dstFldId);
    mConversationId = new Optional<String>(conversationId);
    mOptions = new Optional<ItemOperationOptions>(options);
    mSrcMsgId = new Optional<String>(srcMsgId);
    mSrcFldId = new Optional<String>(srcFldId);
  }

  public Optional<String> getSrcMsgId()
  {
    return mSrcMsgId;
  }

  public Optional<String> getDstFldId()
  {
    return mDstFldId;
  }
}
