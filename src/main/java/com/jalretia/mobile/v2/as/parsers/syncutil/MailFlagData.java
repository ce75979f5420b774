/*
 * Immutable holder for a mail item's flag: its type, completion time, numeric status and attached
 * task data. Each is wrapped in the project's Optional and set only through this constructor,
 * which Jackson or MailFlagDataParser calls.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

public class MailFlagData {
    private final Optional<String> mFlagType;
    private final Optional<String> mCompleteTime;
    /**
     * The status stays the raw integer read from the stream; no mapping to named states happens
     * here.
     */
    private final Optional<Integer> mFlagStatus;
    private final Optional<TaskCommandData> mTaskData;

    @JsonCreator
    public MailFlagData(
            @JsonProperty("flagType") Optional<String> flagType,
            @JsonProperty("completeTime") Optional<String> completeTime,
            @JsonProperty("flagStatus") Optional<Integer> flagStatus,
            @JsonProperty("taskData") Optional<TaskCommandData> taskCommandData
    ) {
        mFlagType = flagType;
        mCompleteTime = completeTime;
        mFlagStatus = flagStatus;
        mTaskData = taskCommandData;
    }

    public Optional<String> getFlagType() {
        return mFlagType;
    }

    public Optional<String> getCompleteTime() {
        return mCompleteTime;
    }

    public Optional<Integer> getFlagStatus() {
        return mFlagStatus;
    }

    public Optional<TaskCommandData> getTaskData() {
        return mTaskData;
    }
}
