/*
 * Works out what an outgoing MIME message replies to or forwards, and which mailbox item that is.
 * extract takes the declared reply type, or reads it from the headers when the declared type is
 * Unknown. It then builds the item id from a declared id whose account the mountpoint resolver can
 * find. Failing that, it searches the mailbox for the header's message id, limited to local items
 * plus the shared folders the account configuration allows. An unknown type or a failed lookup
 * gives an empty ReplyInfo.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.core.config.AccountConfig;
import com.jalretia.core.config.AccountConfigProvider;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ReplyType;
import com.jalretia.mobile.v2.engine.actions.factories.MountpointResolver;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SearchHit;
import org.openzal.zal.SortedBy;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraItemId;

public class ReplyInfoExtractor {

  private final MountpointResolver mMountpointResolver;
  private final AccountConfigProvider mAccountConfigProvider;

  @Inject
  public ReplyInfoExtractor(
      final MountpointResolver mountpointResolver,
      final AccountConfigProvider accountConfigProvider
  ) {
    mMountpointResolver = mountpointResolver;
    mAccountConfigProvider = accountConfigProvider;
  }

  public ReplyInfo extract(Optional<ItemId> declaredItemId, ReplyType declaredReplyType, MimeMessage mime, Mailbox mbox) {
    ReplyType replyType = extractReplyTypeIfUnknown(null, mime, declaredReplyType);

    // Without a reply type there is nothing to look up, so control falls through to the empty
    // ReplyInfo.
    if (!replyType.equals(ReplyType.Unknown)) {
      ZimbraItemId zimbraItemId = null;

      if (declaredItemId.hasValue()) {
        Account itemAccount = mMountpointResolver.resolve(mbox, declaredItemId.getValue());
        if (itemAccount != null) {
          zimbraItemId = new ZimbraItemId(itemAccount.getId(), declaredItemId.getValue().getItemId());
        }
      }

      // Also reached when an id was declared but the resolver returned no account for it.
      if (zimbraItemId == null) {
        zimbraItemId = searchItemFromMessageId(mbox, mime);
      }

      if (zimbraItemId != null) {
        return new ReplyInfo(zimbraItemId, replyType);
      }
    }

    return new ReplyInfo();
  }

  /**
   * Headers are read only when the given type is Unknown, and In-Reply-To wins over References. A
   * failed header read is logged and leaves the type Unknown.
   */
  private ReplyType extractReplyTypeIfUnknown(MobileLogHelper mobileLogHelper, MimeMessage mimeMessage, ReplyType replyType) {
    if (replyType.equals(ReplyType.Unknown)) {
      try {
        String replyTo = mimeMessage.getHeader("In-Reply-To", null);

        if (replyTo != null && !replyTo.isEmpty()) {
          return ReplyType.ReplyTo;
        }

        String references = mimeMessage.getHeader("References", null);
        if (references != null && !references.isEmpty()) {
          return ReplyType.ForwardTo;
        }
      } catch (MessagingException e) {
        ZELog.mobile.debug("Unable to determinate the reply/forward type: " + Utils.exceptionToString(e));
      }
    }
    return replyType;
  }

  @Nullable
  private ZimbraItemId searchItemFromMessageId(Mailbox mbox, MimeMessage mime) {
    try {
      String msgid = mime.getHeader("In-Reply-To", null);
      if (msgid == null || msgid.isEmpty()) {
        msgid = mime.getHeader("References", null);
      }
      if (msgid == null || msgid.isEmpty()) {
        return null;
      }

      // item type 5: messages
      byte[] typeArray = {5};
      // Angle brackets are stripped and the value is quoted, so <abc@host> becomes
      // msgid:"abc@host". A References list such as <a> <b> becomes the single phrase "a b".
      String query = createQueryWithEnabledSharedFolders(
          "msgid:" + quoteQueryValue(msgid.replaceAll("<", "").replaceAll(">", "").trim()), mbox);
      ZELog.mobile.debug("Looking for messageId using query: " + query);
      // Only the first hit is read. The results are closed in finally even when reading fails, and
      // any exception on this path makes the method return null.
      QueryResults res = mbox.search(mbox.newOperationContext(), query, typeArray, SortedBy.NONE, 1);
      try {
        if (res.hasNext()) {
          SearchHit searchHit = res.getNext();
          return searchHit.getZimbraItemId();
        }
      } finally {
        res.close();
      }
    } catch (Exception ex) {
      ZELog.mobile.debug("Exception while looking for reply-to: " + Utils.exceptionToString(ex));
    }
    return null;
  }

  /**
   * Backslashes are escaped before quotes, so the backslashes added in front of quotes are not
   * doubled; a"b becomes "a\"b".
   */
  private static String quoteQueryValue(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /**
   * Appends a clause for local items and the allowed mounted folders. With two allowed
   * mountpoints, msgid:"x" becomes msgid:"x" (is:local OR inid:"o1:5" OR inid:"o2:7"). With none,
   * the query comes back unchanged and is not narrowed.
   */
  @VisibleForTesting
  public String createQueryWithEnabledSharedFolders(String query, Mailbox mbox) {
    AccountConfig accountConfig = mAccountConfigProvider.getAccountConfig(mbox);
    Set<ItemId> allowedSharedFolders = accountConfig.getAllowedSharedFolders();

    // item type 13: mountpoints
    List<Item> mountPointIds = mbox.getItemList((byte) 13, mbox.newOperationContext());

    StringBuilder sb = new StringBuilder(1024);
    sb.append(query);

    boolean first = true;
    for (Item item : mountPointIds) {
      Mountpoint mp = item.toMountpoint();
      ItemId mpId = new ItemId(mp.getRemoteId(), mp.getId());
      // Membership is tested with an ItemId built from the mountpoint's remote id and its own id,
      // so the allowed set must hold ids in that same form.
      if (allowedSharedFolders.contains(mpId)) {
        if (first) {
          sb.append(" (is:local OR ");
          first = false;
        } else {
          sb.append(" OR ");
        }

        // local items plus each allowed shared folder, addressed as owner:remoteId
        sb.append("inid:\"");
        sb.append(item.toMountpoint().getOwnerId());
        sb.append(':');
        sb.append(item.toMountpoint().getRemoteId());
        sb.append('"');
      }
    }
    // If first is still true, no clause was opened, so no closing parenthesis is added.
    if (!first) {
      sb.append(')');
    }

    return sb.toString();
  }
}
