/*
 * Error for a denied permission, raised with ERROR severity and the PERMISSION_DENIED code.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class PermissionDenied extends ZxError {
    public PermissionDenied() {
        super(SeverityLevel.ERROR, ErrorCode.PERMISSION_DENIED);
    }
}
