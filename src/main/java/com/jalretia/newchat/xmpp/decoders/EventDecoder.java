package com.jalretia.newchat.xmpp.decoders;

import com.jalretia.newchat.events.Event;

import java.io.InputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Event Decoder interface for decoding specific stanzas
 *
 * @see {@link #decode(InputStream)} for details on implementation
 */
public interface EventDecoder {
    /**
     * An implementation of an EventDecoder is meant to read an input stream, containing an XMPP
     * stanza and return the Events it describes
     *
     * @param rawMessage  the raw input stream
     * @return            a list of unprocessed Events
     * @throws XMLStreamException if an error occurs while decoding the stanza
     */
    List<Event> decode(InputStream rawMessage) throws XMLStreamException;
}
