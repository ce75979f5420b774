/*
 * Base for a singly linked chain of purge steps, each producing futures for purge and clean and
 * pointing to an optional next step.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.VfsError;

public abstract class AbstractPurge
{
  private final AbstractPurge mNext;

  public AbstractPurge(AbstractPurge next)
  {
    mNext = next;
  }

  public abstract Future<WriteInfo,VfsError> purge();
  public abstract Future<WriteInfo,VfsError> clean();

  public AbstractPurge next() {
    return mNext;
  }

  public boolean hasNext()
  {
    // A null next marks the end of the chain.
    return mNext != null;
  }
}
