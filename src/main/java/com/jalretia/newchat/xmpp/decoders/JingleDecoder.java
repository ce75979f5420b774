/*
 * Turns one raw Jingle stanza into a single event. A JingleParser is built over the input stream
 * and the shared schema provider, and it reads the stanza in parse(). Its getters then supply the
 * addresses, action, session id and payload. The action picks which event type is built, and the
 * result is returned as a one-element list.
 */
package com.jalretia.newchat.xmpp.decoders;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventJingleSessionAccept;
import com.jalretia.newchat.events.EventJingleSessionInitiate;
import com.jalretia.newchat.events.EventJingleSessionNegotiation;
import com.jalretia.newchat.events.EventJingleSessionTerminate;
import com.jalretia.newchat.xmpp.jingle.Action;
import com.jalretia.newchat.xmpp.parsers.JingleParser;
import com.jalretia.newchat.xmpp.xml.SchemaProvider;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class JingleDecoder implements EventDecoder {

    /**
     * Schema source handed to every parser this decoder creates; it is kept for the decoder's
     * lifetime.
     */
    private final SchemaProvider mSchemaProvider;

    public JingleDecoder(SchemaProvider schemaProvider) {
        mSchemaProvider = schemaProvider;
    }

    @Override
    public List<Event> decode(final InputStream rawMessage) throws XMLStreamException {
        // A fresh parser is made per call, so no parse state carries over between stanzas; parse()
        // must run before any getter is read.
        JingleParser jingleParser = new JingleParser(rawMessage, mSchemaProvider);
        jingleParser.parse();

        Event event;
        // The stanza's to address becomes the event target and its from address the sender; the
        // raw from string is also passed again to each event constructor below.
        SpecificAddress specificAddress = new SpecificAddress(jingleParser.getTo());
        SpecificAddress senderAddress = new SpecificAddress(jingleParser.getFrom());
        Action action = jingleParser.getAction();
        // Switching on an enum throws NullPointerException if the parser left the action null.
        switch (action) {
            case SESSION_INITIATE:
                event = new EventJingleSessionInitiate(
                    jingleParser.getEventId(),
                    senderAddress,
                    new Target(specificAddress),
                    jingleParser.getAction(),
                    jingleParser.getFrom(),
                    jingleParser.getSid(),
                    jingleParser.getGroups(),
                    jingleParser.getContents()
                );
                break;
            case SESSION_ACCEPT:
                event = new EventJingleSessionAccept(
                    jingleParser.getEventId(),
                    senderAddress,
                    new Target(specificAddress),
                    jingleParser.getAction(),
                    jingleParser.getFrom(),
                    jingleParser.getSid(),
                    jingleParser.getGroups(),
                    jingleParser.getContents()
                );
                break;
            // Terminate events carry the parsed reason in place of groups and contents.
            case SESSION_TERMINATE:
                event = new EventJingleSessionTerminate(
                    jingleParser.getEventId(),
                    senderAddress,
                    new Target(specificAddress),
                    jingleParser.getAction(),
                    jingleParser.getFrom(),
                    jingleParser.getSid(),
                    jingleParser.getReason()
                );
                break;
            // Any other action value becomes a generic negotiation event carrying groups and
            // contents.
            default:
                event = new EventJingleSessionNegotiation(
                    jingleParser.getEventId(),
                    senderAddress,
                    new Target(specificAddress),
                    jingleParser.getAction(),
                    jingleParser.getFrom(),
                    jingleParser.getSid(),
                    jingleParser.getGroups(),
                    jingleParser.getContents()
                );
                break;
        }
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove events from it.
        return Arrays.asList(event);
    }

}
