/*
 * Uploads data written in chunks to one S3 object, choosing between a single upload and a
 * multipart upload. Writes append to an in-memory buffer under a lock; once more than the 5 MiB
 * limit is buffered, the contents are copied out as a part and queued on the activity manager, and
 * the writer stays in multipart mode from then on. close either queues one upload of the whole
 * buffer with an MD5 checksum, or sends the remainder as a last part and completes the upload
 * after every queued part has an ETag. The writing thread and the part tasks share the lock and
 * its condition.
 */
package com.jalretia.lib.vfs.s3;

import biweekly.util.IOUtils;

import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.SimpleFutureListener;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.binary.Base64;

public class S3StreamWriter implements FileStreamWriter {
  /**
   * Part threshold of 5 * 1024 * 1024 = 5,242,880 bytes; a part is sent only when buffered data is
   * strictly larger.
   */
  private static int S3_MULTIPART_LIMIT = 5 * 1024 * 1024;
  private final S3FS mS3FS;
  private final String mKey;
  private final ByteBuf mBuffer;
  private final Lock mLock;
  /**
   * Maps part number to ETag, with null marking a part queued or still uploading; guarded by mLock
   * and scanned by waitPartsComplete.
   */
  private final Map<Integer, PartETag> mParts;
  private final AtomicInteger mCurrentPartNum;
  private final Condition mWaitParts;
  private final AtomicBoolean mClosed;
  /**
   * Sum of part sizes, added as each part upload starts; close reports it in multipart mode.
   */
  private AtomicLong mSize;
  private InitiateMultipartUploadResult mMultipartUpload;
  /**
   * Exception from a failed part upload, checked by waitPartsComplete and by the completion task.
   */
  private volatile Exception mPartFailure;

  public S3StreamWriter(S3FS s3FS, String key) {
    mS3FS = s3FS;
    mKey = key;
    // The limit is only the initial capacity; the buffer grows past it, since a part goes out only
    // once the limit is exceeded.
    mBuffer = Unpooled.buffer(Long.valueOf(S3_MULTIPART_LIMIT)
      .intValue());
    mParts = new HashMap<>();
    mLock = new ReentrantLock();
    mWaitParts = mLock.newCondition();
    mCurrentPartNum = new AtomicInteger(1);
    mSize = new AtomicLong();
    mClosed = new AtomicBoolean(false);
  }

  private boolean isMultipartUploadStarted() {
    // Multipart mode begins as soon as writePart records a part number, before the upload itself
    // is initiated.
    return mMultipartUpload != null || !mParts.isEmpty();
  }

  private InitiateMultipartUploadResult getMultipartUpload() {
    if(mMultipartUpload == null) {
      // Initiated on first need, by whichever part task or completion task asks first.
      mMultipartUpload = mS3FS.getClient().initiateMultipartUpload(mKey, mS3FS.useInfrequentAccess());
    }
    return mMultipartUpload;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer) {
    mLock.lock();
    try {
      mBuffer.writeBytes(buffer);
      // In multipart mode every write tries a part, but writePart still holds data back until more
      // than the limit is buffered.
      if(isMultipartUploadStarted()) {
        return writePart();
      }
      // Example: after writes totalling 5,242,881 bytes the first part is queued, while exactly
      // 5,242,880 bytes stays buffered.
      if(mBuffer.writerIndex() > S3_MULTIPART_LIMIT) {
        return writePart();
      }
      // Buffered writes report zero bytes written, since nothing has reached S3 yet.
      return new VfsPromise<WriteInfo>().setSuccess(new WriteInfoImpl(0));
    } finally {
      mLock.unlock();
    }

  }

  private Future<WriteInfo, VfsError> writePart() {
    return writePart(false);
  }

  private Future<WriteInfo, VfsError> writeLastPart() {
    return writePart(true);
  }

  private Future<WriteInfo, VfsError> writePart(boolean lastPart) {
    Promise<WriteInfo, VfsError> future = new VfsPromise<>();

    // Buffered data is uploaded as a part only when it exceeds the multipart limit, or always for the last part
    if(lastPart || mBuffer.writerIndex() - mBuffer.readerIndex() > S3_MULTIPART_LIMIT) {
      // The readable bytes are copied so the part task owns its data while the shared buffer is
      // reused; both indices return to their marks, which are never moved here, so the buffer is
      // left empty.
      ByteBuf buffer = mBuffer.copy(mBuffer.readerIndex(), mBuffer.writerIndex() - mBuffer.readerIndex());
      mBuffer.resetReaderIndex();
      mBuffer.resetWriterIndex();

      // The number is recorded as pending before the task is queued, so close cannot complete the
      // upload without waiting for this part.
      int partNum = mCurrentPartNum.incrementAndGet();
      mParts.put(partNum, null);
      mS3FS.getActivityManager().addActivity(new S3PartWriter(buffer, future, partNum));

    } else {
      future.setSuccess(new WriteInfoImpl(0));
    }
    return future;
  }

  @Override
  public Future<Null, VfsError> truncate(long length) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<Null, VfsError> seek(long offset) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<IoStats, VfsError> close() {
    final Promise<IoStats, VfsError> promise = new VfsPromise<>();
    // A repeated close succeeds at once with the recorded size.
    if(mClosed.get()) {
      return promise.setSuccess(new IoStats(mSize.get()));
    }
    mLock.lock();
    try {
      if(isMultipartUploadStarted()) {
        if(mBuffer.writerIndex() > mBuffer.readerIndex()) {
          // Leftover data goes out as a last part; on success close runs again, now with an empty
          // buffer, and its outcome is forwarded to the original promise.
          writeLastPart().addListener(new FutureListener<WriteInfo, VfsError>() {
            @SuppressWarnings("unchecked")
            @Override
            public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception {
              if(future.isSuccess()) {
                close().addListener(new SimpleFutureListener(promise));
              } else {
                try {
                  promise.setFailure(future.cause());
                } catch(RuntimeException err) {
                  promise.setFailure(mS3FS.wrapException(err.getCause()));
                }

              }
            }
          });
        } else {
          mS3FS.getActivityManager().addActivity(new Runnable() {
            @Override
            public void run() {
              try {
                // Completion waits for every pending part, and a recorded part failure stops it
                // before the complete request.
                waitPartsComplete();
                if(mPartFailure != null) {
                  throw mPartFailure;
                }
                mS3FS.getClient()
                  .completeMultipartUpload(mKey, getMultipartUpload().getUploadId(),
                    new ArrayList<>(mParts.values()));
                // The upload is cleared. mClosed then short-circuits any later close.
                mMultipartUpload = null;
                promise.setSuccess(new IoStats(mSize.get()));
                mClosed.set(true);
              } catch(Exception e) {
                promise.setFailure(mS3FS.wrapException(e));
              }
            }
          });
        }
      } else {
        // No part was ever queued, so all data goes out as one upload of the whole buffer.
        mS3FS.getActivityManager().addActivity(new S3Writer(mBuffer, promise));
      }
    } finally {
      mLock.unlock();
    }
    return promise;
  }

  private void waitPartsComplete() throws InterruptedException {
    mLock.lock();
    try {
      for(Map.Entry<Integer, PartETag> entry : mParts.entrySet()) {
        // Waits for a signal while any part lacks an ETag and no failure is recorded, then rescans
        // from the start; the lock is reentrant, so the recursive call can take it again.
        if(entry.getValue() == null && mPartFailure == null) {
          mWaitParts.await();
          waitPartsComplete();
          return;
        }
      }
    } finally {
      mLock.unlock();
    }
  }

  private class S3Writer implements Runnable {
    private final ByteBuf mBuffer;
    private final Promise<IoStats, VfsError> mFuture;

    public S3Writer(ByteBuf buffer, Promise<IoStats, VfsError> future) {
      mBuffer = buffer;
      mFuture = future;
    }

    @Override
    public void run() {
      InputStream inputStream = null;
      try {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(mBuffer.writerIndex());
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The digest reads the heap buffer's backing array from index 0 to writerIndex, which is
        // the whole object.
        digest.update(mBuffer.array(), 0, mBuffer.writerIndex());
        metadata.setContentMD5(Base64.encodeBase64String(digest.digest()));
        // Rewinds the reader index so the stream sends the buffer from its start.
        mBuffer.resetReaderIndex();
        inputStream = new ByteBufInputStream(mBuffer);
        final StorageClass amazonStorageClass;
        // Infrequent-access storage is chosen only when the filesystem enables it and the object
        // reaches its threshold; otherwise standard storage is used.
        if(mS3FS.useInfrequentAccess()
           && mBuffer.writerIndex() >= mS3FS.getInfrequentAccessThreshold()) {
          amazonStorageClass = StorageClass.StandardInfrequentAccess;
        } else {
          amazonStorageClass = StorageClass.Standard;
        }
        mS3FS.getClient().upload(mKey, inputStream, metadata, amazonStorageClass);
        mClosed.set(true);
        mFuture.setSuccess(new IoStats(mBuffer.writerIndex()));
      } catch(Exception e) {
        mFuture.setFailure(mS3FS.wrapException(e));
      } finally {
        IOUtils.closeQuietly(inputStream);
      }
    }
  }

  private class S3PartWriter implements Runnable {
    private final ByteBuf mBuffer;
    private final Promise<WriteInfo, VfsError> mFuture;
    private final int mPartNum;

    public S3PartWriter(ByteBuf buffer, Promise<WriteInfo, VfsError> future, int partNum) {
      mBuffer = buffer;
      mFuture = future;
      mPartNum = partNum;
    }

    @Override
    public void run() {
      InputStream inputStream = new ByteBufInputStream(mBuffer);
      mLock.lock();
      try {
        mParts.put(mPartNum, null);
      } finally {
        mLock.unlock();
      }

      try {
        long partSize = mBuffer.writerIndex() - mBuffer.readerIndex();
        // The size is counted before the upload, so mSize includes a part even when its upload
        // fails.
        mSize.addAndGet(partSize);
        UploadPartResult result = mS3FS.getClient().uploadPart(mKey, getMultipartUpload().getUploadId(), mPartNum,
          partSize, inputStream);
        mLock.lock();
        try {
          mParts.put(mPartNum, result.getPartETag());
          // Wakes one waiter after the ETag is stored; waitPartsComplete rescans all parts after
          // each wakeup.
          mWaitParts.signal();
        } finally {
          mLock.unlock();
        }
        mFuture.setSuccess(new WriteInfoImpl(partSize));
      } catch(Exception e) {
        mLock.lock();
        try {
          mPartFailure = e;
          // All waiters are woken so completion stops waiting and reports the failure.
          mWaitParts.signalAll();
        } finally {
          mLock.unlock();
        }
        mFuture.setFailure(mS3FS.wrapException(e));
      } finally {
        IOUtils.closeQuietly(inputStream);
      }
    }
  }
}
