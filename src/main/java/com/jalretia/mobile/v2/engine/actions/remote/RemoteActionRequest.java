/*
 * Holds one remote action call (its parameters, action type, client request info, two account ids
 * and a window size counter) as an immutable value, and converts it to and from JSON. serialize
 * and deserialize share one mapper built in the static initializer, so text written by one is read
 * back by the other under the same rules for EasVersion and ClientRequestOperationParameters.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.ser.std.NullSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.container.ContainerModule;
import com.jalretia.lib.Container;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.mobile.v2.as.requests.ClientRequestOperationParameters;
import com.jalretia.mobile.v2.engine.EasVersionDeserializer;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.IOException;

/**
 * Jackson writes the concrete class name into a property called "class" and needs that property
 * when reading, so JSON without it does not deserialize.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "class")
public class RemoteActionRequest {
  private final Container mParameters;

  private final RemoteActionType mRemoteActionType;
  private final ClientRequestInfo mClientRequestInfo;
  private final String mRemoteAccountId;
  private final String mContextAccountId;
  private final WindowSizeCounter mWindowSizeCounter;

  private static final ObjectWriter sJsonWriter;
  private static final ObjectReader sJsonReader;

  public ClientRequestInfo getClientRequestInfo() {
    return mClientRequestInfo;
  }

  public Container getParameters() {
    return mParameters;
  }

  public RemoteActionType getRemoteActionType() {
    return mRemoteActionType;
  }

  public String getRemoteAccountId() {
    return mRemoteAccountId;
  }

  public String getContextAccountId() {
    return mContextAccountId;
  }

  public WindowSizeCounter getWindowSizeCounter() {
    return mWindowSizeCounter;
  }

  /**
   * Starts the window size counter at zero and stores the other values as given, with no null
   * checks.
   */
  public RemoteActionRequest(
      Container parameters,
      RemoteActionType remoteActionType,
      ClientRequestInfo clientRequestInfo,
      String remoteAccountId,
      String contextAccountId
  ) {
    this(parameters, remoteActionType, clientRequestInfo, remoteAccountId, contextAccountId,
        new WindowSizeCounter(0));
  }

  /**
   * Jackson passes each JSON property to the parameter with the same name, and a property missing
   * from the JSON arrives here as null.
   */
  @JsonCreator
  public RemoteActionRequest(
      @JsonProperty("parameters") Container parameters,
      @JsonProperty("remoteActionType") RemoteActionType remoteActionType,
      @JsonProperty("clientRequestInfo") ClientRequestInfo clientRequestInfo,
      @JsonProperty("remoteAccountId") String remoteAccountId,
      @JsonProperty("contextAccountId") String contextAccountId,
      @JsonProperty("windowSizeCounter") WindowSizeCounter windowSizeCounter
  ) {

    mParameters = parameters;
    mRemoteActionType = remoteActionType;
    mClientRequestInfo = clientRequestInfo;
    mRemoteAccountId = remoteAccountId;
    mContextAccountId = contextAccountId;
    mWindowSizeCounter = windowSizeCounter;
  }

  /**
   * Fields are written through the public getters, whose derived names match the creator's
   * property names, so renaming a getter changes the JSON key and breaks deserialize.
   */
  public String serialize() throws JsonProcessingException {
    return sJsonWriter.writeValueAsString(this);
  }

  public static RemoteActionRequest deserialize(String json) throws IOException {
    return sJsonReader.readValue(json);
  }

  static {
    ObjectMapper om = new ObjectMapper();

    // EasVersion is written as its toString text and parsed back by EasVersionDeserializer, while
    // any ClientRequestOperationParameters value is written as null and is lost on a round trip.
    om.registerModule(
        new ContainerModule()
            .addSerializer(EasVersion.class, ToStringSerializer.instance)
            .addDeserializer(EasVersion.class, EasVersionDeserializer.instance)
            .addSerializer(ClientRequestOperationParameters.class, NullSerializer.instance)
    );

    sJsonWriter = om.writer();
    sJsonReader = om.reader(RemoteActionRequest.class);
  }

  @Override
  public String toString() {
    // Calls toJsonString and toString on the parameters, action type and client info, so a null in
    // any of them throws NullPointerException here.
    return "RemoteActionRequest{" +
        "mParameters=" + mParameters.toJsonString() +
        ", mRemoteActionType=" + mRemoteActionType.toString() +
        ", mClientRequestInfo=" + mClientRequestInfo.toString() +
        ", mRemoteAccountId='" + mRemoteAccountId + '\'' +
        ", mContextAccountId='" + mContextAccountId + '\'' +
        ", mWindowSizeCounter=" + mWindowSizeCounter +
        '}';
  }
}
