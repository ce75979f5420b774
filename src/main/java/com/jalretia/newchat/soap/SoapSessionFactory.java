/*
 * Factory contract that builds a SOAP session from its session id, event queue, user, remote
 * address and version.
 */
package com.jalretia.newchat.soap;

import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventQueue;
import com.jalretia.newchat.session.SessionUUID;

import org.openzal.zal.lib.Version;

public interface SoapSessionFactory {
  public SoapSession create(SessionUUID sessionUUID,
    EventQueue eventQueue,
    User user,
    SpecificAddress remoteAddress,
    Version version);
}
