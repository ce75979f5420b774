/*
 * Turns a reader or a writer into a decorated one of the same type.
 */
package com.jalretia.lib.vfs;

public interface StreamWrapper {

  FileStreamReader wrap(FileStreamReader fileStreamReader);

  FileStreamWriter wrap(FileStreamWriter fileStreamWriter);

}
