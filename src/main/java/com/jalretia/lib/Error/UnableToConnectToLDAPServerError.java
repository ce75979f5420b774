/*
 * Error for a failed LDAP connection that keeps only the Zimbra exception's message as details.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.exceptions.ZimbraException;

public class UnableToConnectToLDAPServerError extends ZxError {
    public UnableToConnectToLDAPServerError(ZimbraException e) {
        super(ErrorCode.UNABLE_TO_CONNECT_TO_LDAP_SERVER);
        setDetail("details", e.getMessage());
    }
}
