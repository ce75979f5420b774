/*
 * Reports chat as unavailable, and every dump and restore method throws
 * UnsupportedOperationException. Callers must check isChatAvailable before calling them.
 */
package com.jalretia.backup;

import com.jalretia.lib.Container;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.exceptions.ChatDbException;

import org.openzal.zal.Account;
import org.openzal.zal.exceptions.ZimbraException;

public class ChatBackupHelperStub implements ChatBackupHelper {

    @Override
    public boolean isChatAvailable() {
        // Always false, so callers that check first never reach the throwing methods below.
        return false;
    }

    @Override
    public JSONObject dumpToJson(Account account) throws ChatDbException, ZimbraException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Container dumpToContainer(Account account) throws ChatDbException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void restoreFromJson(Account account, JSONObject data)
            throws ChatDbException, ZimbraException, JSONException {
        throw new UnsupportedOperationException();
    }
}
