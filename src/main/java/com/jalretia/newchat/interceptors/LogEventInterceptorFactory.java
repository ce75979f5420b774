/*
 * Supplies interceptors for Jingle session accept and terminate events that only write log lines
 * and change no state. Each create call returns a new anonymous interceptor closed over its event.
 * When that interceptor runs for a target, it compares the sender's resource address with the
 * target's string form. Only when they differ does it log an info line naming both parties, plus
 * the whole event at debug level.
 */
package com.jalretia.newchat.interceptors;

import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventInterceptorFactory;
import com.jalretia.newchat.events.EventJingleSessionAccept;
import com.jalretia.newchat.events.EventJingleSessionTerminate;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;

import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class LogEventInterceptorFactory extends EventInterceptorFactory {


    @Override
    public EventInterceptor create(EventJingleSessionAccept eventJingleSessionAccept) {

        return new EventInterceptor() {
            @Override
            public void intercept(EventManager eventManager, SpecificAddress target)
            throws ChatException, ChatDbException, ZimbraException
            {
                // A target whose string form equals the sender's resource address is skipped, so
                // only parties other than the sender produce log lines.
                if (!eventJingleSessionAccept.getSender().resourceAddress().equals(target.toString())) {
                    ZELog.chat.info("Conversation accepted from " + eventJingleSessionAccept.getSender().resourceAddress()  + " and " + target.toString());
                    ZELog.chat.debug("Conversation details: " + eventJingleSessionAccept.toString());
                }
            }
        };
    }

    @Override
    public EventInterceptor create(final EventJingleSessionTerminate eventJingleSessionTerminate) {
        return new EventInterceptor() {
            @Override
            public void intercept(EventManager eventManager, SpecificAddress target)
                    throws ChatException, ChatDbException, ZimbraException
            {
                // Same sender check as the accept case; only the wording of the info line differs.
                if (!eventJingleSessionTerminate.getSender().resourceAddress().equals(target.toString())) {
                    ZELog.chat.info("Conversation terminate from " + eventJingleSessionTerminate.getSender().resourceAddress()  + " and " + target.toString());
                    ZELog.chat.debug("Conversation details: " + eventJingleSessionTerminate.toString());
                }
            }
        };
    }

}
