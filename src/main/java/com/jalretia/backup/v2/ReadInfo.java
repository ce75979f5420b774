/*
 * Marker interface with no members for read results.
 */
package com.jalretia.backup.v2;

public interface ReadInfo
{
}
