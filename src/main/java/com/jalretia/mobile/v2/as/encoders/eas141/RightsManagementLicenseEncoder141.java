/*
 * Serializes a granted-rights record into a flat run of tagged elements on the given writer, in
 * one fixed order: nine permission flags, then the owner and the three template strings, then the
 * expiry date, and finally the owner flag. The class holds no mutable state, so one injected
 * instance can serve every caller.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.GrantedRightsEventData;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;

@Singleton
public class RightsManagementLicenseEncoder141
{
  /**
   * Tag codes are passed straight to the writer. The order of the writes below, not the order of
   * these constants, decides the output order.
   */
  private static final int TAG_PROGRAMMATICACCESS = 6161;
  private static final int TAG_EDIT = 6153;
  private static final int TAG_EXPORT = 6160;
  private static final int TAG_EXTRACT = 6158;
  private static final int TAG_FORWARD = 6156;
  private static final int TAG_RECIPIENTS = 6157;
  private static final int TAG_PRINT = 6159;
  private static final int TAG_REPLY = 6154;
  private static final int TAG_REPLYALL = 6155;
  private static final int TAG_OWNER = 6167;
  private static final int TAG_TEMPLATEDESC = 6166;
  private static final int TAG_TEMPLATEID = 6164;
  private static final int TAG_TEMPLATENAME = 6165;
  private static final int TAG_EXPIRE = 6163;
  private static final int TAG_ISOWNER = 6162;

  /**
   * Written in place of a formatted date when the record has no expiry, so every encoding contains
   * an expiry element.
   */
  private static final String NO_EXPIRATION_DATE = "9999-12-30T23:59:59.999Z";

  public void encode(AsWriter writer, GrantedRightsEventData grantedRightsEventData) throws IOException {

    writer.writeTag(TAG_PROGRAMMATICACCESS, grantedRightsEventData.canAccessProgrammatically());
    writer.writeTag(TAG_EDIT, grantedRightsEventData.canEdit());
    writer.writeTag(TAG_EXPORT, grantedRightsEventData.canExport());
    writer.writeTag(TAG_EXTRACT, grantedRightsEventData.canExtract());
    writer.writeTag(TAG_FORWARD, grantedRightsEventData.canForward());
    writer.writeTag(TAG_RECIPIENTS, grantedRightsEventData.canModifyRecipients());
    writer.writeTag(TAG_PRINT, grantedRightsEventData.canPrint());
    writer.writeTag(TAG_REPLY, grantedRightsEventData.canReply());
    writer.writeTag(TAG_REPLYALL, grantedRightsEventData.canReplyAll());
    writer.writeTagWithContent(TAG_OWNER, grantedRightsEventData.getOwner());
    writer.writeTagWithContent(TAG_TEMPLATEDESC, grantedRightsEventData.getTemplateDescription());
    writer.writeTagWithContent(TAG_TEMPLATEID, grantedRightsEventData.getTemplateId());
    writer.writeTagWithContent(TAG_TEMPLATENAME, grantedRightsEventData.getTemplateName());
    // Each branch writes exactly one expiry element. A present value goes through
    // UTCDateFormatter, and an absent one falls back to NO_EXPIRATION_DATE.
    Optional<Long> expireDate = grantedRightsEventData.getUtcExpireDate();
    if (expireDate.hasValue()) {
      writer.writeTagWithContent(TAG_EXPIRE, new UTCDateFormatter(grantedRightsEventData.getUtcExpireDate().getValue(), false).formatUTCDate());
    } else {
      writer.writeTagWithContent(TAG_EXPIRE, NO_EXPIRATION_DATE);
    }
    // The owner flag is written last, after the expiry, even though its tag code is lower than the
    // expiry's.
    writer.writeTag(TAG_ISOWNER, grantedRightsEventData.getIsOwner());
  }
}
