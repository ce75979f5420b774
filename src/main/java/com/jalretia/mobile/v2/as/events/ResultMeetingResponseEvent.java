/*
 * Outcome of a meeting response: an optional request id, a MeetingStatus and an optional calendar
 * id. Besides being handed to an Encoder through encode, it can be built by Jackson from JSON
 * through the annotated constructor.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class ResultMeetingResponseEvent implements Event {

    /**
     * Codes 1 to 4 follow declaration order and are returned by getCode.
     */
    public enum MeetingStatus {
        Success(1),
        InvalidMeetingRequest(2),
        MailboxServerError(3),
        ServerError(4);

        private final int mCode;

        MeetingStatus(final int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private final Optional<String> mRequestId;
    private final MeetingStatus mStatus;
    private final Optional<String> mCalendarId;

    /**
     * Jackson maps the JSON keys requestId, status and calendarId to these parameters by the
     * JsonProperty names, so renaming one of those strings changes which key is read. By default,
     * Jackson reads status from the constant name, such as "Success", not from its code.
     */
    @JsonCreator
    public ResultMeetingResponseEvent(
            @JsonProperty("requestId") final Optional<String> requestId,
            @JsonProperty("status") final MeetingStatus status,
            @JsonProperty("calendarId") final Optional<String> calendarId) {

        mRequestId = requestId;
        mStatus = status;
        mCalendarId = calendarId;
    }

    public Optional<String> getRequestId() {
        return mRequestId;
    }

    public MeetingStatus getStatus() {
        return mStatus;
    }

    public Optional<String> getCalendarId() {
        return mCalendarId;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
