/*
 * Declares an empty type that ContentDescription keeps in its encryption list.
 */
package com.jalretia.newchat.xmpp.jingle;

public class Encryption {}
