/*
 * Supplies a content digest and its content stream for one entry.
 */
package com.jalretia.backup.v2;

import java.io.InputStream;

public interface ContentAccessor
{
    boolean hasDigest();
    String getDigest() throws Exception;
    InputStream getDigestContent() throws Exception;
}
