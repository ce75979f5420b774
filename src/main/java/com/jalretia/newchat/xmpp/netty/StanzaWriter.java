/*
 * Marker interface tying stanza output to the event queue listener contract without adding members
 * of its own.
 */
package com.jalretia.newchat.xmpp.netty;

import com.jalretia.newchat.listener.EventQueueListener;

public interface StanzaWriter extends EventQueueListener {
}
