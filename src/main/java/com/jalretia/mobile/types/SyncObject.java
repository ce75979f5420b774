/*
 * Contract of one parsed value of the old XML request model, kept Java-serialized in the old
 * device caches.
 */
package com.jalretia.mobile.types;

import com.jalretia.lib.Error.InvalidSyncObjectError;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * A value of the old XML request model, read from a node or its text and kept Java-serialized in
 * the old device caches.
 */
public interface SyncObject extends Serializable
{
    /**
     * What the XPath of the parameter selects: the text (STRING) or the node itself (NODE).
     */
    QName xPathSearchType();

    Object getValue();

    /**
     * The implementations here fill themselves from the text and return this; text they cannot
     * read throws InvalidSyncObjectError.
     */
    SyncObject populate(Node nodeValue, String stringValue) throws InvalidSyncObjectError;
}
