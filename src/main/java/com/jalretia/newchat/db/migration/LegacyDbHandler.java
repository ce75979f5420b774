/*
 * Marker type for the legacy chat database handler; it adds nothing to DbHandler.
 */
package com.jalretia.newchat.db.migration;

import com.jalretia.newchat.db.DbHandler;

public interface LegacyDbHandler extends DbHandler{
}
