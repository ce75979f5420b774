/*
 * Empty class with no members or behaviour of its own.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

public class FolderChangesEncoder {
}
