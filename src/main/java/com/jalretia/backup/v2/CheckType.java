/*
 * Kinds of check passed as varargs to the backup store's check call.
 */
package com.jalretia.backup.v2;

public enum CheckType
{
    LOCK,
    LOCK_MUST_EXIST,
    THRESHOLD,    
    CONSISTENCY,
    READ, 
    WRITE,
    CASE_SENSITIVE,
    EMPTY
}
