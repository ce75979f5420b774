/*
 * Holds a note for Jackson. Subject, message class, last-modified date, body and body type are
 * Optionals, and categories is a plain list. All are set once by the @JsonCreator constructor and
 * returned unchanged by the getters.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.util.Date;
import java.util.List;

public class NoteEventData {
  private final Optional<String>  mSubject;
  private final Optional<String>  mMessageClass;
  private final Optional<Date>    mLastModifiedDate;
  private final List<String>      mCategories;
  private final Optional<String>  mBody;
  private final Optional<BodyType> mBodyType;

  @JsonCreator
  public NoteEventData(
      @JsonProperty("subject") Optional<String> subject,
      @JsonProperty("messageClass") Optional<String> messageClass,
      @JsonProperty("lastModifiedDate") Optional<Date> lastModifiedDate,
      @JsonProperty("categories") List<String> categories,
      @JsonProperty("body") Optional<String> body,
      @JsonProperty("bodyType") Optional<BodyType> bodyType
  ) {
    mSubject = subject;
    mMessageClass = messageClass;
    mLastModifiedDate = lastModifiedDate;
    mCategories = categories;
    mBody = body;
    mBodyType = bodyType;
  }

  /**
   * Each constant carries a fixed int code, read through getType. Jackson still converts the enum
   * by constant name, so the numeric code and the JSON text are separate values.
   */
  public enum BodyType {
    PlainText(1),
    HTML(2),
    RTF(3);

    private final int mType;

    BodyType(int type) {
      mType = type;
    }

    public int getType() {
      return mType;
    }
  }

  public Optional<String> getSubject() {
    return mSubject;
  }

  public Optional<String> getMessageClass() {
    return mMessageClass;
  }

  public Optional<Date> getLastModifiedDate() {
    return mLastModifiedDate;
  }

  public List<String> getCategories() {
    return mCategories;
  }

  public Optional<String> getBody() {
    return mBody;
  }

  public Optional<BodyType> getBodyType() {
    return mBodyType;
  }

  /**
   * Null-safe, so it reports false both when the input had no categories and when the list is
   * empty.
   */
  public boolean hasCategories() {
    return mCategories != null && !mCategories.isEmpty();
  }
}
