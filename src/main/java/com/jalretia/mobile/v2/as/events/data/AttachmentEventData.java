/*
 * Describes one attachment as JSON-bound value data: a file name, a reference, how it is attached,
 * a size and an optional content id. Unlike the sibling data classes it defines value equality, so
 * instances with equal fields compare equal and hash alike.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

public class AttachmentEventData {
  /**
   * By default Jackson maps the JSON method value to these constants by exact name, so the text
   * must read Attachment, Embedded or Inline.
   */
  public enum Method {
    Attachment,
    Embedded,
    Inline
  }
  private final String mAttachmentFileName;
  private final String mAttachmentReference;
  private final Method mMethod;
  private final Integer mAttachmentSize;
  private final Optional<String> mAttachmentContentId;

  /**
   * The reference comes before the file name here, opposite to the field order; JSON binds by
   * name, but direct Java callers must follow this parameter order.
   */
  @JsonCreator
  public AttachmentEventData(
    @JsonProperty("attachmentReference") String attachmentReference,
    @JsonProperty("attachmentFileName") String attachmentFileName,
    @JsonProperty("method") Method method,
    @JsonProperty("attachmentSize") Integer attachmentSize,
    @JsonProperty("attachmentContentId") Optional<String> attachmentContentId
  )
  {
    mAttachmentFileName = attachmentFileName;
    mAttachmentReference = attachmentReference;
    mMethod = method;
    mAttachmentSize = attachmentSize;
    mAttachmentContentId = attachmentContentId;
  }

  public String getAttachmentFileName() {
    return mAttachmentFileName;
  }

  public String getAttachmentReference() {
    return mAttachmentReference;
  }

  public Method getMethod() {
    return mMethod;
  }

  public Integer getAttachmentSize() {
    return mAttachmentSize;
  }

  public Optional<String> getAttachmentContentId() {
    return mAttachmentContentId;
  }

  @Override
  public String toString() {
    return "AttachmentEventData{" +
      "mAttachmentFileName='" + mAttachmentFileName + '\'' +
      ", mAttachmentReference='" + mAttachmentReference + '\'' +
      ", mMethod=" + mMethod +
      ", mAttachmentSize=" + mAttachmentSize +
      ", mAttachmentContentId=" + mAttachmentContentId +
      '}';
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;

    AttachmentEventData that = (AttachmentEventData) o;

    // Each field is dereferenced, so equality needs all five fields non-null on this instance,
    // while the enum is compared by identity because its constants are singletons.
    if(!mAttachmentFileName.equals(that.mAttachmentFileName)) return false;
    if(!mAttachmentReference.equals(that.mAttachmentReference)) return false;
    if(mMethod != that.mMethod) return false;
    if(!mAttachmentSize.equals(that.mAttachmentSize)) return false;
    return mAttachmentContentId.equals(that.mAttachmentContentId);
  }

  @Override
  public int hashCode() {
    // This folds the fields with multiplier 31: with field hashes 1, 2, 3, 4 and 5 the result is
    // 986115, and larger values wrap in int arithmetic. The enum hash is identity-based, so the
    // value can differ between JVM runs.
    int result = mAttachmentFileName.hashCode();
    result = 31 * result + mAttachmentReference.hashCode();
    result = 31 * result + mMethod.hashCode();
    result = 31 * result + mAttachmentSize.hashCode();
    result = 31 * result + mAttachmentContentId.hashCode();
    return result;
  }
}
