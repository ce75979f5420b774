/*
 * Reports a missing quota file field, recording its name and storing the given string value under
 * the type detail.
 */
package com.jalretia.lib.Error;

public class QuotaFileFieldNotExists extends ZxError {
    public QuotaFileFieldNotExists(String name, String stringValue) {
        super(ErrorCode.FIELD_OF_QUOTA_FILE_NOT_EXIST);
        setDetail("name", name);
        setDetail("type", stringValue);
    }
}
