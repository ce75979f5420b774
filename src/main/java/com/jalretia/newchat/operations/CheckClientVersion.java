/*
 * Checks whether the SOAP session with a given id runs a client older than the cached current
 * version. If so, it queues a new-client-version event on that session's own queue. The session
 * records the version it was last told about, so each newer version is announced at most once per
 * session. The caller always gets an empty list.
 */
package com.jalretia.newchat.operations;

import com.jalretia.chat.ZxChatZimlet;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventNewClientVersion;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.newchat.soap.SoapSession;
import com.jalretia.op.Visitor;

import java.util.Collections;
import java.util.List;

import org.openzal.zal.lib.Version;

public class CheckClientVersion implements ChatOperation {

  private final SessionUUID mSessionUUID;
  private final ZxChatZimlet mChatZimlet;

  public CheckClientVersion( SessionUUID sessionUUID, ZxChatZimlet chatZimlet ) {
    this.mSessionUUID = sessionUUID;
    this.mChatZimlet = chatZimlet;
  }

  @Override
  public List<Event> exec( SessionManager sessionManager, UserProvider userProvider ) throws ChatException, ChatDbException {
    sessionManager.visitSessionById( this.mSessionUUID, new Visitor<Session>() {
      public void visit( Session arg ) {
        SoapSession soapSession = (SoapSession) arg;
        final Version clientVersion = soapSession.getClientVersion();
        final Version currentVersion = mChatZimlet.getCurrentCachedVersion();
        // Example: client 1.2, current 1.3, notified version unset: the event is queued and the
        // notified version becomes 1.3. A later call sees 1.3 already notified and queues nothing.
        if( clientVersion.lessThan( currentVersion ) && !currentVersion.equals( soapSession.getNotifiedVersion() ) ) {
          soapSession.setNotifiedVersion( currentVersion );
          final Event event = new EventNewClientVersion( currentVersion );
          soapSession.getEventQueue().queueEvent( event );
        }
      }
    } );
    return Collections.emptyList();
  }
}
