/*
 * Account configuration error for a key lookup on a mailbox, recording the key, the numeric
 * mailbox ID and the cause text.
 */
package com.jalretia.lib.Error;

public class RetrievingKeyOnMboxError extends AccountConfigError {
    public RetrievingKeyOnMboxError(String key, int mboxID, String cause) {
        super(ErrorCode.RIETRIEVING_KEY_FOR_MBOX_ERROR);
        setDetail("key", key);
        setDetail("mboxID",mboxID);
        setDetail("error", cause);
    }
}
