/*
 * Keeps the notification history as a JSON array, loaded from one config key at construction, read
 * and changed in memory under a single lock, and written back to that key by flush.
 * storeNotification appends a record, first evicting the oldest when the store is full, and then
 * flushes. setAttr changes only the in-memory copy, so its edits persist only on a later flush.
 * Readers get StoredNotification objects built from each record.
 */
package com.jalretia.notification;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Utils;

@Singleton
public class NotificationStore {
    public static enum NotificationBy {
        id,
        opid,
        level,
        subject,
        group,
        ack
    }

    private final String STORE_CONFIG_KEY = "ZENotificationStore/store";
    /**
     * Cap on stored records; storeNotification removes the earliest-dated record before it adds
     * one past this size.
     */
    private final int MAX_NUM_STORE = 16;

    /**
     * Guards mArray; every public method holds it while reading or changing the array.
     */
    private ReentrantLock mLock = new ReentrantLock();
    JSONArray mArray;
    /**
     * Most characters of notification text kept; longer text is cut to this length and "..." is
     * appended.
     */
    private static final int TEXT_LIMIT = 131072;

    @Inject
    private NotificationStore() {
        // A missing config value yields "[ ]", an empty array.
        String json = ZEConfig.get(STORE_CONFIG_KEY, "[ ]" );
        try
        {
            mArray = JSONArray.fromString( json );
            for(int n = 0;n < mArray.length();n++) {
                JSONObject obj = mArray.getJSONObject(n);
                // Records lacking "ack" are upgraded: ack becomes false, an existing id moves to
                // opid, and a fresh UUID becomes the id, so lookups by id find distinct records.
                if( !obj.has("ack") ) {
                    obj.put("ack", false);
                    if(obj.has("id")) {
                        String opid = obj.getString("id");
                        obj.put("opid", opid);
                    }

                    obj.put( "id", UUID.randomUUID().toString() );
                }
            }
        }
        catch ( JSONException ex )
        {
            ZELog.core.debug("NotificationStore Exception: "+ Utils.exceptionToString( ex ));
            // If parsing failed before mArray was set, the store starts empty; if a later record
            // failed, the records already read are kept.
            if ( mArray == null )
            {
                mArray = new JSONArray();
            }
        }
    }

    private void lock() {
        mLock.lock();
    }

    private void unlock() {
        mLock.unlock();
    }

    public void flush() {
        lock();
        try {
            ZEConfig.set(STORE_CONFIG_KEY, mArray.toString());
            ZEConfig.flush();
        }
        finally {
            unlock();
        }
    }

    private StoredNotification buildNotification( JSONObject obj ) throws JSONException {
        long date = obj.getLong( "date" );
        String text = obj.getString( "text" );
        SeverityLevel level = SeverityLevel.fromByte( (byte)obj.getInt( "level" ) );
        // These fields fall back to defaults, so records missing them still build; date, text and
        // level must exist or a JSONException is thrown.
        String subject = obj.optString( "subject"   , "" );
        String id = obj.optString( "id"   , "" );
        String operationId = obj.optString( "opid"   , "" );
        String group = obj.optString( "group"   , "" );
        String server = obj.optString( "server" , "" );
        boolean ack = obj.optBoolean( "ack", false );

        return new StoredNotification( date, text, level, subject, id, operationId, group, server, ack );
    }

    public List<StoredNotification> getNotifications()
    {
        LinkedList<StoredNotification> list = new LinkedList<StoredNotification>();

        lock();
        try {
            // A bad record ends the loop at that point, and the records built before it are still
            // returned.
            for(int n = 0;n < mArray.length();n++) {
                JSONObject obj = mArray.getJSONObject(n);
                list.add( buildNotification( obj ) );
            }
        }
        catch ( JSONException ex )
        {
            ZELog.core.debug("getNotifications Exception: "+ Utils.exceptionToString( ex ));
        }
        finally {
            unlock();
        }

        return list;
    }

    public List<StoredNotification> getNotificationsBy( NotificationBy key, String value )
    {
        LinkedList<StoredNotification> list = new LinkedList<StoredNotification>();

        try {
            // Taking the lock inside the outer try lets the inner finally release it before a
            // JSONException reaches the catch.
            lock();
            try {
                for (int n = 0; n < mArray.length(); n++) {
                    JSONObject obj = mArray.getJSONObject(n);
                    boolean ok = false;

                    switch (key) {
                        case id:
                            ok = obj.optString("id", "").equals(value);
                            break;
                        case opid:
                            ok = obj.optString("opid", "").equals(value);
                            break;
                        case level:
                            ok = obj.optString("level", "").equalsIgnoreCase(value);
                            break;
                        case subject:
                            ok = obj.optString("subject", "").equals(value);
                            break;
                        case group:
                            ok = obj.optString("group", "").equals(value);
                            break;
                        case ack:
                            // The default is the opposite of the wanted value, so a record lacking
                            // "ack" never matches; with value "true" and no ack the test is false
                            // == true. Any value other than "true" in some case counts as false.
                            ok = obj.optBoolean("ack", (!Boolean.valueOf(value))) == Boolean.valueOf(value);
                            break;
                    }

                    if (ok) {
                        list.add(buildNotification(obj));
                    }
                }
            } finally {
                unlock();
            }
        }
        catch ( JSONException ex )
        {
            ZELog.core.debug("getNotificationsBy Exception: "+ Utils.exceptionToString( ex ));
        }

        return list;
    }

    public boolean setAttr( String id, String attr, String value ) throws JSONException
    {
        lock();
        try {
            for (int n = 0; n < mArray.length(); n++) {
                JSONObject obj = mArray.getJSONObject(n);

                // getString needs every record to have an id; a record without one throws out of
                // setAttr.
                String notifId = obj.getString("id");
                if( notifId.equals(id) ) {
                    // The value is stored as a string whatever the attribute, and only the first
                    // record with this id changes.
                    obj.put( attr, value );
                    return true;
                }
            }
        } finally {
            unlock();
        }

        return false;
    }

    public void storeNotification( Notification nt )
    {
        lock();
        try {
            if (mArray.length() >= MAX_NUM_STORE) {
                // Scans the first MAX_NUM_STORE records for the earliest date; the strict
                // comparison keeps the lowest index on ties.
                int older = 0;
                JSONObject olderObj = mArray.getJSONObject(0);
                for (int n = 1; n < MAX_NUM_STORE; n++) {
                    JSONObject obj = mArray.getJSONObject(n);
                    if (obj.getLong("date") < olderObj.getLong("date")) {
                        older = n;
                        olderObj = obj;
                    }
                }
                mArray.remove(older);
            }

            JSONObject obj = new JSONObject();
            obj.put("id", UUID.randomUUID().toString());
            obj.put("date", System.currentTimeMillis());
            {
                String text = nt.notificationText();
                if ( text.length() > TEXT_LIMIT )
                {
                    text = text.substring( 0, TEXT_LIMIT ) + "...";
                }
                obj.put("text", text);
            }
            obj.put("subject", nt.notificationSubject());
            obj.put("level", nt.notificationLevel().toByte());
            obj.put("opid", nt.notificationOpId() );
            obj.put("group", nt.notificationGroup() );
            obj.put("server", ZEConfig.getCurrentServer() );
            obj.put("ack", false);

            mArray.put(obj);
        }
        catch( JSONException ex )
        {
            ZELog.core.info( "Exception: "+ Utils.exceptionToString( ex ));
        }
        finally
        {
            unlock();
        }

        // Runs after the lock is released and takes it again itself; it still runs if building the
        // record failed.
        flush();
    }
}
