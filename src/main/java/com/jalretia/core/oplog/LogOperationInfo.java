/*
 * Immutable record of one lifecycle event of an operation: its ids, names, module, requester,
 * parameters, start time and event type. toString renders it as JSON through toJSONObject. The
 * Jackson annotation makes serialization use that same text.
 */
package com.jalretia.core.oplog;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationId;
import com.jalretia.utils.DateUtils;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@JsonSerialize(using = ToStringSerializer.class)
public class LogOperationInfo {

  /**
   * True only when the parameter "origin" is exactly "Redolog"; a missing origin gives false.
   */
  public boolean isFromRedolog() {
    final String origin = mParameters.get("origin");
    return (origin != null && origin.equals("Redolog"));
  }

  public enum EventType {
    Started,
    Stopped,
    Finished,
    Exception
  }

  @NotNull
  private final String mModule;
  @NotNull
  private final String mOperationDescName;
  @NotNull
  private final OperationId mOperationId;
  @NotNull
  private final String mOperationName;
  private final long mStartTime;
  @NotNull
  private final Map<String, String> mParameters;
  @NotNull
  private final EventType mEventType;
  @NotNull
  private final String mRequestedByAddress;

  public LogOperationInfo(
      @NotNull OperationId operationId,
      @NotNull String module,
      @NotNull String operationName,
      @NotNull String operationDescName,
      @NotNull String requestedByAddress,
      @NotNull Map<String, String> parameters,
      long startTime,
      @NotNull EventType eventType
  ) {
    mModule = module;
    mOperationId = operationId;
    mOperationName = operationName;
    mOperationDescName = operationDescName;
    mRequestedByAddress = requestedByAddress;
    mStartTime = startTime;
    // The map is kept by reference, so later changes by the caller show up in getParameters,
    // equals, hashCode and the JSON.
    mParameters = parameters;
    mEventType = eventType;
  }

  /**
   * Compares every field, checking start time and event type first.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LogOperationInfo that = (LogOperationInfo) o;

    if (mStartTime != that.mStartTime) return false;
    if (mEventType != that.mEventType) return false;
    if (!mModule.equals(that.mModule)) return false;
    if (!mOperationDescName.equals(that.mOperationDescName)) return false;
    if (!mOperationId.equals(that.mOperationId)) return false;
    if (!mOperationName.equals(that.mOperationName)) return false;
    if (!mParameters.equals(that.mParameters)) return false;
    if (!mRequestedByAddress.equals(that.mRequestedByAddress)) return false;

    return true;
  }

  public long getStartTime() {
    return mStartTime;
  }

  @NotNull
  public String getModule() {
    return mModule;
  }

  @NotNull
  public Map<String, String> getParameters() {
    return mParameters;
  }

  @NotNull
  public OperationId getOperationId() {
    return mOperationId;
  }

  @NotNull
  public String getOperationName() {
    return mOperationName;
  }

  @NotNull
  public String getOperationDescName() {
    return mOperationDescName;
  }

  @NotNull
  public String getRequestedByAddress() {
    return mRequestedByAddress;
  }

  @Override
  public int hashCode() {
    // Mixes only module, start time and parameters. All three are compared in equals, so equal
    // objects still get equal hashes. The long start time is folded by XORing its high and low 32
    // bits.
    int result = mModule.hashCode();
    result = 31 * result + (int) (mStartTime ^ (mStartTime >>> 32));
    result = 31 * result + mParameters.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return toJSONObject().toString();
  }

  /**
   * Start time is written twice: as raw milliseconds under startTime and formatted by DateUtils
   * under humanStartTime. The event type is written by its enum name, for example Finished.
   */
  public JSONObject toJSONObject() {
    return new JSONObject()
        .put("module", mModule)
        .put("name", mOperationName)
        .put("operationId", mOperationId.toString())
        .put("parameters", new JSONObject(mParameters))
        .put("startTime", mStartTime)
        .put("requestedBy", mRequestedByAddress)
        .put("humanStartTime", DateUtils.createDateFormat().format(new Date(mStartTime)))
        .put("type", mEventType.toString());
  }

}
