/*
 * Builds an insert into EventMessage through GenericInsertStatement, which takes the table name
 * and supplies the mParameters list filled here.
 */
package com.jalretia.newchat.db.sql.event;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.sql.GenericInsertStatement;
import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.events.EventId;

public class EventMessageInsertStatement extends GenericInsertStatement {

  public EventMessageInsertStatement( int userId, EventId eventId, SpecificAddress sender, long timestamp, String message ) {
    super( "EventMessage" );
    mParameters.add( new SqlParameter<>( 1, "userId", userId ) );
    // Event id and sender are stored as their toString text, so a null eventId or sender throws
    // here.
    mParameters.add( new SqlParameter<>( 2, "eventId", eventId.toString() ) );
    mParameters.add( new SqlParameter<>( 3, "sender", sender.toString() ) );
    mParameters.add( new SqlParameter<>( 4, "timestamp", timestamp ) );
    mParameters.add( new SqlParameter<>( 5, "message", message ) );
  }

}
