/*
 * An ItemMovedEvent whose status is always Success.
 */
package com.jalretia.mobile.v2.as.events;

public class ItemSuccessMovedEvent extends ItemMovedEvent {

  public ItemSuccessMovedEvent(String sourceMsgId, String destinationMsgId) {
    super(sourceMsgId, destinationMsgId, Status.Success);
  }
}
