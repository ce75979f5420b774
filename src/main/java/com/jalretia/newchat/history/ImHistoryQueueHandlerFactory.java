/*
 * Creates a handler bound to the ImHistoryQueue instance it is given.
 */
package com.jalretia.newchat.history;

public interface ImHistoryQueueHandlerFactory {
    ImHistoryQueueHandler create (final ImHistoryQueue imHistoryQueue);
}
