/*
 * An AsyncVisitor specialised to Metadata, adding no members of its own.
 */
package com.jalretia.backup.v2;

public interface MetadataVisitor extends AsyncVisitor<Metadata>
{
}
