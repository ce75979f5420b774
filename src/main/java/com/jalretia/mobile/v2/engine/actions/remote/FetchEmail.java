/*
 * Serves a request for one message's raw content. It reads accountId and itemId from the JSON on
 * the stream, finds the mailbox by account id, loads the message, and replies with an ok header,
 * the content bytes and an end-of-packet marker.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Message;

public class FetchEmail
{
  private final MailboxManager mMailboxManager;

  @Inject
  public FetchEmail(final MailboxManager mailboxManager)
  {
    mMailboxManager = mailboxManager;
  }

  public void handleRequest(ZELinkStream stream) throws JSONException, InvalidPacketError
  {
    JSONObject request = stream.getJSON();
    String accountId = request.getString("accountId");
    int itemId = request.getInt("itemId");
    Mailbox mbox = mMailboxManager.getMailboxByAccountId(accountId);

    Message message = mbox.getMessageById(mbox.newOperationContext(), itemId);
    byte[] content = message.getContent();

    JSONObject response = new JSONObject();
    response.put("ok", true);
    stream.writeHeader(response);
    // The content goes out as stream 1 after the header; the header itself carries only ok.
    stream.writeStream(1, content);

    stream.writeEndOfPacket();
  }
}
