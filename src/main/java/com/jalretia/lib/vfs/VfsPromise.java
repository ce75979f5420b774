/*
 * A Promise whose failure type is fixed to VfsError, so callers give only the value type.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Promise;

public class VfsPromise<V> extends Promise<V, VfsError> {
  public VfsPromise() {
    super(VfsError.class);
  }
}
