package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Contact;
import org.openzal.zal.ParsedContact;

/**
 * Class that has the main goal to correctly merge data on Contact object.
 */
public class MergeContactData
{
  private static final SupportedSync.SupportedContact PICTURE_FIELD =
    SupportedSync.SupportedContact.picture;

  /**
   * Merges the incoming changes into the contact data.
   *
   * @param contact contact that has to be updated.
   * @param data modifies toward contact.
   * @param currentAttachmentList actual attachments on Contact Object.
   * @param attachmentList attachments where there are modifies.
   * @param supportedSyncs actual supported fields for synchronization.
   * @return an updated {@link ParsedContact} object.
   */
  public ParsedContact mergeData(
    @NotNull Contact contact, @NotNull ContactCommandData data,
    @NotNull List<Contact.ContactAttachment> currentAttachmentList,
    @NotNull List<Contact.ContactAttachment> attachmentList,
    @NotNull SupportedSync supportedSyncs)
  {
    Map<String, String> currentData = contact.getAllFields();

    Set<SupportedSync.SupportedContact> supportedSyncContact =
      supportedSyncs.getSupportedContact();

    // A supported field absent from the incoming data counts as cleared and is removed.
    // Unsupported fields keep their current values.
    for (SupportedSync.SupportedContact supportedField : supportedSyncContact)
    {
      if(!data.hasField(supportedField.name()))
      {
        currentData.remove(supportedField.name());
      }
    }

    // When no attachments were sent, the current attachments are kept unless the client's
    // Supported list names pictures.
    if(!(supportedSyncs.hasSupported() && supportedSyncContact.contains(PICTURE_FIELD)) && attachmentList.isEmpty())
    {
      attachmentList = currentAttachmentList;
    }

    // This runs after the removals, so the incoming values always win over the current ones.
    currentData.putAll(data.getFields());

    return new ParsedContact(currentData, attachmentList);
  }
}
