/*
 * Pairs an item-operations status with a conversation id. Both are fixed at construction and read
 * back through getters, and the class carries no Jackson annotations.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;

public class ItemOperationsMoveResponseEventData
{
  private final ItemOperationsResponseStatus mStatus;
  private final String                      mConversationId;

  public ItemOperationsResponseStatus getStatus()
  {
    return mStatus;
  }

  public String getConversationId()
  {
    return mConversationId;
  }

  /**
   * Both values are stored exactly as given.
   */
  public ItemOperationsMoveResponseEventData(
      ItemOperationsResponseStatus status,
      String conversationId)
  {
    this.mStatus = status;
    this.mConversationId = conversationId;
  }
}
