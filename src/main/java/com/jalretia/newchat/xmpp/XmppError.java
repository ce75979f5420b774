/*
 * Lists XMPP error kinds; the only one is an unknown host.
 */
package com.jalretia.newchat.xmpp;

public enum XmppError
{
  UnknownHost
}
