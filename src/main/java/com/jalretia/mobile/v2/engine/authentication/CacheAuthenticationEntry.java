/*
 * Holds the username and password recorded after a successful authentication, as the value side of
 * the authentication cache. Equality compares both fields and treats two null values as equal.
 */
package com.jalretia.mobile.v2.engine.authentication;

/**
 * The value stored in the authentication cache
 */
public class CacheAuthenticationEntry {
    private final String mUsername;
    private final String mPassword;

    public CacheAuthenticationEntry(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheAuthenticationEntry authEntry = (CacheAuthenticationEntry) o;

        // Null-aware comparison: two null passwords match, but a null on only one side is a
        // mismatch. The username check below follows the same rule.
        if (mPassword != null ? !mPassword.equals(authEntry.mPassword) : authEntry.mPassword != null)
            return false;
        if (mUsername != null ? !mUsername.equals(authEntry.mUsername) : authEntry.mUsername != null)
            return false;

        return true;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
