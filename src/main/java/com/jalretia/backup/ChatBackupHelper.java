/*
 * Contract for dumping an account's chat relationships to JSON or to a Container and restoring
 * them from JSON, plus isChatAvailable to check whether chat is on.
 */
package com.jalretia.backup;

import com.jalretia.lib.Container;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.exceptions.ChatDbException;

import org.openzal.zal.Account;
import org.openzal.zal.exceptions.ZimbraException;

public interface ChatBackupHelper {
    boolean isChatAvailable();

    JSONObject dumpToJson(Account account) throws ChatDbException, ZimbraException;

    Container dumpToContainer(Account account) throws ChatDbException;

    void restoreFromJson(Account account, JSONObject data)
            throws ChatDbException, ZimbraException, JSONException;
}
