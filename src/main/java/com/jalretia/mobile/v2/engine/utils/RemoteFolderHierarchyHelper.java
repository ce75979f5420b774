/*
 * Answers a "remoteFolderHierarchy" request on a link stream. It lists one folder of an account,
 * plus the folders beneath it that a requesting account can both read and write, with ids shown as
 * if mounted into the requester's tree. exec reads six request fields and builds a JSON array from
 * a filtered iterator over all of the mailbox's folders. It then writes one response header with
 * "ok" and either "folders" or an "exception" message. match lets a dispatcher select this helper
 * by action name before calling exec.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.itemprovider.SyncFolderIterator;

import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.lib.Filter;

@Singleton
public class RemoteFolderHierarchyHelper {

  public static final String ACTION = "remoteFolderHierarchy";
  private final MailboxManager mMailboxManager;
  private final Provisioning mProvisioning;

  @Inject
  public RemoteFolderHierarchyHelper(
    MailboxManager mailboxManager,
    Provisioning provisioning)
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
  }

  public boolean match(String action)
  {
    return action.equals(ACTION);
  }

  public void exec(ZELinkStream stream, JSONObject request)
    throws InvalidPacketError
  {
    JSONObject response = new JSONObject();

    try {
      // A missing or wrongly typed field throws JSONException. That is caught below and reported
      // as ok false with its message.
      String accountId = request.getString("accountId");
      int requiredFolderId = request.getInt("folderId");
      String requesterAccountId = request.getString("requesterAccountId");
      int mountpointId = request.getInt("mountpointId");
      int mountpointParentId = request.getInt("mountpointParentId");
      String mountpointName = request.getString("mountpointName");


      Mailbox mailbox = mMailboxManager.getMailboxByAccountId(accountId);
      Folder requiredFolder = mailbox.getFolderById(mailbox.newOperationContext(), requiredFolderId);
      // The root folder's view becomes the fallback for its descendants, so a subfolder with view
      // -1 takes on the mount root's view. The root itself falls back to 5.
      byte parentDefaultView = normailizeDefaultView(requiredFolder, (byte) 5);

      Account requesterAccount = mProvisioning.getAccountById(requesterAccountId);
      // An unknown requester yields ok false with the no-such-account message, and no folders are
      // listed.
      if (requesterAccount == null) {
        response.put("ok", Boolean.valueOf(false));
        response.put("exception", new NoSuchAccountException(requesterAccountId).getMessage());
      }
      else {
        // The filter checks permissions with the requester's context, while the iterator walks
        // folders with the mailbox's own context.
        OperationContext ctx = new OperationContext(requesterAccount);
        JSONArray folders = new JSONArray();
        Iterator<Folder> it = createFolderIterator(mailbox, requiredFolder, ctx);
        while (it.hasNext()) {
          Folder folder = it.next();
          JSONObject jsonFolder = new JSONObject();
          // Folder ids are rebased onto the mountpoint id, for example new ItemId(300, 42) for
          // folder 300 under mountpoint 42.
          jsonFolder.put("id", (new ItemId(folder.getId(), mountpointId)).toString());
          jsonFolder.put("type", Byte.valueOf(folder.getType()));
          jsonFolder.put("defaultView", Byte.valueOf(normailizeDefaultView(folder, parentDefaultView)));
          jsonFolder.put("name", folder.getName());
          // The root entry takes the mountpoint's name and a plain, unmounted parent id, which
          // attaches the listed tree where the mountpoint sits.
          if (folder.getId() == requiredFolderId) {
            jsonFolder.put("name", mountpointName);
            jsonFolder.put("parent", (new ItemId(mountpointParentId)).toString());
          } else {
            jsonFolder.put("parent", (new ItemId(folder.getParentId(), mountpointId)).toString());
          }
          jsonFolder.put("seq", Integer.valueOf(folder.getModifiedSequence()));
          folders.put(jsonFolder);
        }
        response.put("ok", Boolean.valueOf(true));
        response.put("folders", folders);
      }
    } catch (NoSuchFolderException e) {
      response.put("ok", Boolean.valueOf(false));
      response.put("exception", e.getMessage());
    } catch (JSONException e) {
      response.put("ok", Boolean.valueOf(false));
      response.put("exception", e.getMessage());
    }
    stream.writeHeader(response);
  }

  /**
   * Folders with id 32 or less keep their own view, even -1. Higher ids with view -1 take
   * fallbackType, so subfolder 400 with view -1 under a root of view 11 reports 11.
   */
  private byte normailizeDefaultView(Folder folder, byte fallbackType) {
    if (folder.getId() <= 32) {
      return folder.getDefaultView();
    } else {
      return (folder.getDefaultView() == -1) ? fallbackType : folder.getDefaultView();
    }
  }


  /**
   * The folderId parameter is the root Folder object. Every mailbox folder is offered to the
   * filter, which keeps the root and the folders for which root.isParentOf holds.
   */
  private Iterator<Folder> createFolderIterator(Mailbox mailbox, Folder folderId, OperationContext operationContext)
  {
    SyncFolderIterator syncFolderIterator = new SyncFolderIterator(mailbox, mailbox.newOperationContext());
    return new FilteredIterator<Folder>(new RequiredFolderFilter(mailbox, operationContext, folderId), syncFolderIterator);
  }


  private class RequiredFolderFilter implements Filter<Folder> {

    private final Mailbox mMailbox;
    private final OperationContext mOperationContext;
    private final Folder mRootFolder;

    private RequiredFolderFilter(Mailbox mailbox, OperationContext operationContext, Folder rootFolder) {
      mMailbox = mailbox;
      mOperationContext = operationContext;
      mRootFolder = rootFolder;
    }

    @Override
    public boolean filterOut(Folder item) {
      // Permission is tested first, so even the root is dropped if the requester cannot both read
      // and write it. The response is then an empty folder list that still reports ok true.
      if (!mMailbox.canRead(mOperationContext, item.getId())
        || !mMailbox.canWrite(mOperationContext, item.getId())) {
        return true;
      }
      if (item.getId() == mRootFolder.getId()) {
        return false;
      }
      if (mRootFolder.isParentOf(item)) {
        return false;
      }
      return true;
    }

    @Override
    public void setChildFilter(Filter<Folder> child) { }
  }

}
