/*
 * An aggregator whose composer keeps a running total of written lengths, so the promise succeeds
 * with one WriteInfo whose length is the sum over all joined writes.
 */
package com.jalretia.lib.vfs;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Promise;

public class FutureWriteInfoAggregator extends FutureListenerAggregator<WriteInfo,WriteInfo,VfsError>
{
  public FutureWriteInfoAggregator(Promise<WriteInfo, VfsError> promise)
  {
    super(promise, new PromiseComposer<WriteInfo, WriteInfo>()
    {
      private long mSize = 0L;

      @Override
      public WriteInfo addResult(WriteInfo result)
      {
        mSize += result.getWrittenLength();
        return new WriteInfoImpl(mSize);
      }
    });
  }
}
