/*
 * Routes each request to the encoder of its command. The injected per-command factories go into a
 * map once, in the constructor, keyed by lower-case command name. create lower-cases the request's
 * command, looks it up and hands the choice by version and device to that factory. The map is only
 * read after construction, and Guice shares the single instance.
 */
package com.jalretia.mobile.v2.as;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.encoders.factories.FolderCreateEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.FolderDeleteEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.FolderSyncEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.FolderUpdateEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.GetAttachmentEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.GetItemEstimateEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.ItemOperationsEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.MeetingResponseEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.MoveItemsEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.PingEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.ProvisioningEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.ResolveRecipientsEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.SearchEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.SendMailEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.SettingsEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.SmartForwardEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.SmartReplyEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.SyncEncoderFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the encoder of a response: the request's command (in any letter case) selects the
 * command's EncoderCreator, which picks by EAS version and device. An unknown command throws.
 */
@Singleton
public class EncoderFactory
{
  /**
   * Keys must be lower case, because create lowers the command before the lookup; a key with any
   * capital letter would never match.
   */
  private final Map<String, EncoderCreator> mCreators;

  @Inject
  public EncoderFactory(
    FolderCreateEncoderFactory folderCreate,
    FolderDeleteEncoderFactory folderDelete,
    FolderSyncEncoderFactory folderSync,
    FolderUpdateEncoderFactory folderUpdate,
    GetAttachmentEncoderFactory getAttachment,
    GetItemEstimateEncoderFactory getItemEstimate,
    ItemOperationsEncoderFactory itemOperations,
    MeetingResponseEncoderFactory meetingResponse,
    MoveItemsEncoderFactory moveItems,
    PingEncoderFactory ping,
    ProvisioningEncoderFactory provision,
    ResolveRecipientsEncoderFactory resolveRecipients,
    SearchEncoderFactory search,
    SendMailEncoderFactory sendMail,
    SettingsEncoderFactory settings,
    SmartForwardEncoderFactory smartForward,
    SmartReplyEncoderFactory smartReply,
    SyncEncoderFactory sync
  )
  {
    // One entry for each of the 18 commands in HttpHeadersWriter's command list. Adding a command
    // needs a new constructor parameter and a put here; without them, requests for it throw in
    // create.
    mCreators = new HashMap<String, EncoderCreator>();
    mCreators.put("foldercreate", folderCreate);
    mCreators.put("folderdelete", folderDelete);
    mCreators.put("foldersync", folderSync);
    mCreators.put("folderupdate", folderUpdate);
    mCreators.put("getattachment", getAttachment);
    mCreators.put("getitemestimate", getItemEstimate);
    mCreators.put("itemoperations", itemOperations);
    mCreators.put("meetingresponse", meetingResponse);
    mCreators.put("moveitems", moveItems);
    mCreators.put("ping", ping);
    mCreators.put("provision", provision);
    mCreators.put("resolverecipients", resolveRecipients);
    mCreators.put("search", search);
    mCreators.put("sendmail", sendMail);
    mCreators.put("settings", settings);
    mCreators.put("smartforward", smartForward);
    mCreators.put("smartreply", smartReply);
    mCreators.put("sync", sync);
  }

  public Encoder create(Context context)
  {
    // Example: "FolderSync" becomes "foldersync" and selects the folderSync factory, while "Find"
    // finds no entry and throws.
    String command = context.getCommandType().toLowerCase();
    EncoderCreator creator = mCreators.get(command);
    if( creator == null )
    {
      // The message carries the lower-cased command and the request's EAS version; the exception
      // is unchecked and is not caught here.
      throw new UnsupportedOperationException("Unsupported command: " + command
        + " on EAS version " + context.getEasVersion().toString());
    }
    // Each creator picks among its own encoders using the same Context.
    return creator.create(context);
  }
}
