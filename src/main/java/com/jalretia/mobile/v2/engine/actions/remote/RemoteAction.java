/*
 * Runs a sync action on the server that hosts a remote account and replays its events into the
 * local response. execute serialises a RemoteActionRequest into a ZxMobile remoteAction request
 * and sends it over a stream that ZxLinkStreamProvider opens to the remote mail host. It then
 * reads packets until one carries noMoreEvents, decoding each into an Event and encoding it
 * through the caller's AsWriter and Encoder. The WindowSizeCounter is shared with every request
 * built here and is updated from remote window-size events. Any failure closes the stream and
 * surfaces as UnableToConnectToServerError, and the stream is handed back to the provider in every
 * case.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.Event;
import com.jalretia.mobile.v2.as.events.SyncRemoteWindowSizeCounterEvent;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.IOException;

import org.openzal.zal.Account;

public class RemoteAction implements Action {

  private final ZxLinkStreamProvider mZxLinkStreamProvider;
  private final Container mParameters;
  private final RemoteActionType mRemoteActionType;
  private final Context mContext;
  private final Account mRemoteAccount;

  private WindowSizeCounter mWindowSizeCounter;
  private RemoteEventDecoder mRemoteEventDecoder;

  public RemoteAction(
      ZxLinkStreamProvider zxLinkStreamProvider,
      Container parameters,
      RemoteActionType remoteActionType,
      Context context,
      Account remoteAccount,
      RemoteEventDecoder remoteEventDecoder) {
    // Starts with a window-size counter of 0.
    this(zxLinkStreamProvider, parameters, remoteActionType, context, remoteAccount,
        remoteEventDecoder, new WindowSizeCounter(0));
  }

  public RemoteAction(
      ZxLinkStreamProvider zxLinkStreamProvider,
      Container parameters,
      RemoteActionType remoteActionType,
      Context context,
      Account remoteAccount,
      RemoteEventDecoder remoteEventDecoder,
      WindowSizeCounter windowSizeCounter
  ) {
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mParameters = parameters;
    mRemoteActionType = remoteActionType;
    mContext = context;
    mRemoteAccount = remoteAccount;
    mRemoteEventDecoder = remoteEventDecoder;
    mWindowSizeCounter = windowSizeCounter;
  }

  @Override
  public void execute(AsWriter mWriter, Encoder mEncoder) throws Exception {
    // The request carries the remote account id, the local context account id and the current
    // window-size counter.
    RemoteActionRequest remoteActionRequest = new RemoteActionRequest(
        mParameters,
        mRemoteActionType,
        mContext,
        mRemoteAccount.getId(),
        mContext.getAccount().getId(),
        mWindowSizeCounter
    );

    JSONObject request = new JSONObject();
    request.put("zxlink", "true");
    request.put("module", "ZxMobile");
    request.put("action", "remoteAction");
    request.put("remoteActionRequest", remoteActionRequest.serialize());
    ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(
        mRemoteAccount.getMailHost());

    try {
      stream.writeHeader(request);

      // The header is the whole request; end of packet marks it complete before the read loop
      // begins.
      stream.writeEndOfPacket();
      while (true) {
        boolean res = stream.readPacket();

        if (res) {
          JSONObject json = stream.getJSON();

          if (json.optBoolean("noMoreEvents", false)) {
            break;
          }
          Event event = mRemoteEventDecoder.decode(stream);
          // Copies the remote counter into the shared one, so the next execute on this action
          // sends the updated value.
          if (event instanceof SyncRemoteWindowSizeCounterEvent) {
            mWindowSizeCounter.set(
                ((SyncRemoteWindowSizeCounterEvent) event).getWindowSizeCounter());
          }
          event.encode(mWriter, mEncoder);
        } else {
          // A failed readPacket counts as a broken connection: the IOException thrown next reaches
          // the catch below and is wrapped there.
          stream.close();

          throw new IOException();
        }
      }
    } catch (Exception ex) {
      stream.close();

      // Every exception, including a ZxError raised while decoding or encoding events, is replaced
      // by an error naming the remote mail host, with the original kept as its cause.
      ZxError zxError = new UnableToConnectToServerError(mRemoteAccount.getMailHost());
      zxError.initCause(ex);
      throw zxError;
    } finally {
      // Runs on success and failure alike, returning the stream to the provider under the mail
      // host it was opened for.
      mZxLinkStreamProvider.pushStream(stream, mRemoteAccount.getMailHost());
    }
  }

  @Override
  public String toString() {
    return "RemoteAction { " + mRemoteActionType.toString() + " }";
  }
}
