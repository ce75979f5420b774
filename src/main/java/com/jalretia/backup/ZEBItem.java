package com.jalretia.backup;

import com.jalretia.lib.Error.BackupTooOldError;
import com.jalretia.lib.Error.BlockingQuotaException;
import com.jalretia.lib.Error.IOReadingError;
import com.jalretia.lib.Error.IOWritingError;
import com.jalretia.lib.Error.InvalidOperationOnMetadataError;
import com.jalretia.lib.Error.InvalidZimbraDigestError;
import com.jalretia.lib.Error.MailRejectedError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.Error.UnableToAccessZimbraFileError;
import com.jalretia.lib.Error.UnableToCreateDirectoryError;
import com.jalretia.lib.Error.UnableToCreateItemError;
import com.jalretia.lib.Error.UnableToInitializeSHA1AlgorithmError;
import com.jalretia.lib.Error.UnableToRestoreZEItemError;
import com.jalretia.lib.Error.UnableToRetrieveAccountForMailboxError;
import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.license.LicenseManagerImp;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.ZEOperation;
import com.jalretia.op.backup.ZERestoreOperation;
import com.jalretia.op.backup.ZEScanOperation;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.PackageVendor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.SharedFileInputStream;

import org.apache.commons.codec.net.BCodec;
import org.apache.commons.io.IOUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Chat;
import org.openzal.zal.Comment;
import org.openzal.zal.Contact;
import org.openzal.zal.ContactGroup;
import org.openzal.zal.Document;
import org.openzal.zal.Flag;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.Item;
import org.openzal.zal.Link;
import org.openzal.zal.MPartInfo;
import org.openzal.zal.MailItemType;
import org.openzal.zal.MailSession;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.Metadata;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.Note;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.ParsedDocument;
import org.openzal.zal.ParsedMessage;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SearchFolder;
import org.openzal.zal.Tag;
import org.openzal.zal.Tags;
import org.openzal.zal.Utils;
import org.openzal.zal.WikiPage;
import org.openzal.zal.WikiTemplate;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.PlainTextToHtmlConverter;
import org.openzal.zal.calendar.PlainTextToHtmlConverterStub;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.InvalidRequestException;
import org.openzal.zal.exceptions.NoSuchBlobException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.QuotaExceededException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class ZEBItem implements ZELogger
{
  private ZEBAccount             mAccount;
  private int                    mItemId;
  private final Provisioning     mProvisioning;
  private final ZENotifier       mZeNotifier;
  private ZEBackupMetadata       mMetadata;
  private JSONObject             mCurrentState;
  private Date                   mDate;

  final int                      BUFFER_CONTENT_SIZE = 65536;

  private final static int       ITEMS_TO_NOTIFY = 1000;

  private int                    mMaxFileSize;

  private final static String FN_ID = "id";
  // Default type
  private final static String FN_TYPE = "tp";
  // Parent ID
  private final static String FN_PARENT_ID = "pid";
  // Folder ID
  private final static String FN_FOLDER_ID = "fid";
  // Index ID
  private final static String FN_INDEX_ID = "idx";
  // Imap ID
  private final static String FN_IMAP_ID = "imap";
  private final static String FN_LOCATOR = "loc";
  private final static String FN_BLOB_DIGEST = "dgst";
  private final static String FN_DATE = "dt";
  private final static String FN_SIZE = "sz";
  private final static String FN_UNREAD_COUNT = "uc";
  // Flags
  private final static String FN_FLAGS = "fg";
  // Tags
  private final static String FN_TAGS = "tg";
  // Subject
  private final static String FN_SUBJECT = "sbj";
  // Name
  private final static String FN_NAME = "nm";
  // Metadata
  private final static String FN_METADATA = "meta";
  // Modified sequence
  private final static String FN_MOD_METADATA = "modm";
  // Modified content
  private final static String FN_MOD_CONTENT = "modc";
  // Date Change
  private final static String FN_DATE_CHANGED = "dc";

  ZEBItem( ZEBAccount account, final int itemId, final Provisioning provisioning, final ZENotifier zeNotifier )
  {
    mAccount      = account;
    mItemId       = itemId;
    mProvisioning = provisioning;
    mZeNotifier   = zeNotifier;
    mMetadata     = null;
    mMaxFileSize  = -1;

    // Fall back to the ".del" metadata file of a deleted item
    String path   = getPath();
    File file     = new File(path);
    if( !file.exists() )
    {
      File delFile = new File(path + ".del");
      if( delFile.exists() )
        mMetadata = new ZEBackupMetadata(delFile, null);
    }
    if( null == mMetadata )
      mMetadata   = new ZEBackupMetadata(file, null);

    setDate(null);
  }

  public int getId()
  {
    return mItemId;
  }

  public JSONObject getState()
          throws OperationBlockingError
  {
    assertState();
    return mCurrentState;
  }

  public void setDate( final Date date )
  {
    if( ( null == date && null == mDate ) ||
        ( null != date && date.equals(mDate) ) )
      return;
    mCurrentState = null;
    mDate         = date;
  }

  public Date getDate()
  {
    return mDate;
  }

  public List<Date> availableDates()
          throws OperationBlockingError
  {
    return mMetadata.availableDates();
  }

  public boolean hasState()
          throws OperationBlockingError
  {
    return mMetadata.hasState(mDate);
  }

  public void assertState()
          throws OperationBlockingError
  {
    if( null == mCurrentState )
    {
      mCurrentState = mMetadata.getState( mDate );
      if( null == mCurrentState )
        throw new InvalidOperationOnMetadataError();
    }
  }

  public boolean hasContent()
          throws OperationBlockingError
  {
    assertState();
    return mCurrentState.has("digest");
  }

  public String getDigest()
          throws OperationBlockingError
  {
    assertState();
    if( mCurrentState.has("digest") )
      return mCurrentState.getString("digest");
    return null;
  }

  public File getContentFile()
          throws OperationBlockingError
  {
    assertState();
    // this item has no content
    if (!mCurrentState.has("digest"))
      return null;
    return getContentFile(mCurrentState.optString("digest"));
  }

  public static File getContentFile(String path, String digest) {
    return new File(path + "/items/" + digest.substring(0, 2) + "/" + digest);
  }

  public File getContentFile(final String digest)
  {
    if( digest != null && digest.length() > 0 )
    {
      final String contentFilePath = mAccount.getBasePath() + "/items/" + digest.substring(0, 2) + "/" +
                               digest;
      return new File(contentFilePath);
    }
    return null;
  }

  public static File getContentDir(String backupPath){
    return new File(backupPath, "items");
  }

  public ZEBackupMetadata getMetadata()
  {
    return mMetadata;
  }

  public String getLoggerName()
  {
    return "Backup Module - Item";
  }

  // Content Handling//region
  //-------------------------------------------------------------------------------------------
  public byte[] getContent()
          throws IOException,
                 OperationBlockingError
  {
    final InputStream inputStream = getContentStream();

    try
    {
      return IOUtils.toByteArray(inputStream);
    }
    finally
    {
      inputStream.close();
    }
  }

  public InputStream getContentStream()
          throws IOException,
                 OperationBlockingError
  {
    final File contentFile = getContentFile();
    return getContentStream(contentFile);
  }

  public InputStream getContentStream(final File contentFile)
          throws IOException,
                 OperationBlockingError
  {
    if ((mMaxFileSize > -1) && contentFile.length() >= mMaxFileSize * 1024L * 1024L)
      throw new IOException("getContentStream(): file too big '" + getDigest() + "' size:" + contentFile.length());

    return new GZIPInputStream(new SharedFileInputStream(contentFile));
  }

  public boolean writeContent(InputStream input, String digest, Long length, ZEScanOperation op)
          throws OperationBlockingError,
                 TrivialIOError,
                 IOException {
    try {
      final File file = getContentFile(digest);

      if (digest == null || file.exists())
        return false;

      if (!file.getParentFile().exists()) {
        if (!file.getParentFile().mkdirs())
          throw new UnableToCreateDirectoryError(op, file.getParentFile().getPath());
      }

      final File tmpFile = new File(file.getAbsolutePath() + ".tmp");
      final byte[] buffer = new byte[this.BUFFER_CONTENT_SIZE];
      long real_length = 0L;
      MessageDigest md_sha256 = null;
      MessageDigest md_sha1;
      try {
        md_sha1 = MessageDigest.getInstance("SHA1");
        md_sha256 = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException ex) {
        throw new UnableToInitializeSHA1AlgorithmError(op);
      }
      final OutputStream output = new GZIPOutputStream(new FileOutputStream(tmpFile));
      try {
        int read;
        do {
          int smaller = (int) (length > BUFFER_CONTENT_SIZE ? BUFFER_CONTENT_SIZE : length);
          try {
            read = input.read(buffer, 0, smaller);
          } catch (IOException e) {
            throw new TrivialIOError(new IOReadingError(e));
          }
          if (read == -1)
            break;
          md_sha1.update(buffer, 0, read);
          if (ZimbraVersion.current.isAtLeast(8))
            md_sha256.update(buffer, 0, read);
          real_length += read;
          output.write(buffer, 0, read);
        } while (true);
      } finally {
        output.close();
      }
      boolean isEqual = false;
      byte[] buff_digest_sha1 = md_sha1.digest();
      final String real_digest_sha1 = Utils.encodeFSSafeBase64(buff_digest_sha1);
      if (real_digest_sha1.equals(digest)) {
        isEqual = true;
      }
      String real_digest = real_digest_sha1;
      if (ZimbraVersion.current.isAtLeast(8)) {
        assert (md_sha256 != null);
        byte[] buff_digest_sha256 = md_sha256.digest();
        String real_digest_sha256 = Utils.encodeFSSafeBase64(buff_digest_sha256);

        if (real_digest_sha256.equals(digest)) {
          isEqual = true;
        }
        real_digest = real_digest_sha256;
      }
      if (!isEqual) {
        ZELog.backup.info(op, "Invalid zimbra digest: " + digest + " instead of " + real_digest + " length=" + length + " real_length=" + real_length);
        throw new InvalidZimbraDigestError(op, digest, real_digest);
      }

      if (file.exists())
        file.delete();

      tmpFile.renameTo(file);
      return true;
    } finally {
      if (input != null)
        input.close();
    }
  }

  //-------------------------------------------------------------------------------------------
  //endregion

  // Restore
  //-------------------------------------------------------------------------------------------
  public Item createFakeZimbraItem( Mailbox mbox, ZERestoreOperation op )
          throws  OperationBlockingError
  {
    assertState();

    try
    {
      ZimbraVersion originVersion = null;

      if(op != null) {
        op.getContext().setAttr("lastFakeItemId", mItemId);
        String version = op.getContext().getString("backup_version", null);
        if (version != null) {
          originVersion = new ZimbraVersion(version);
        }
      }

      String metadata = mCurrentState.getString( "metadata" );

      Map<String, Object> meta_map = null;
      try
      {
        meta_map = Utils.decode(metadata);
        if( meta_map.containsKey(FN_METADATA) )
        {
          String meta = (String) meta_map.get(FN_METADATA);
          if (!meta.isEmpty() && meta.startsWith("=?"))
          {
            meta = new BCodec("utf-8").decode(meta);
            meta_map.put(FN_METADATA, meta);
            metadata = Utils.encode(meta_map);
          }
        }

        metadata = fixMetadata(metadata);
      }
      catch (Exception e)
      {
        ZELog.backup.warn("error decoding old base64 metadata: " + e.getMessage());
      }

      Item.UnderlyingData data = Item.decodeZimbraMetadata(originVersion, metadata);

      // folders (1) and mountpoints (13)
      if( ZimbraVersion.current.isAtLeast(8) && (data.getType() == 1 || data.getType() == 13 ) )
      {
        data.setFlag(Flag.BITMASK_NO_INHERIT);
      }
      data.setFlag(Flag.BITMASK_UNCACHED);
      return Item.constructItem(mbox, data);
    }
    catch( Throwable ex )
    {
      OperationBlockingError newEx = new UnableToCreateItemError(op);
      newEx.initCause(ex);
      throw newEx;
    }
}

  private String fixMetadata(String metadata)
  {
    Map<String, Object> meta_map = org.openzal.zal.Utils.decode(metadata);
    if( !meta_map.containsKey(FN_METADATA) )
      return metadata;

    Map<String, Object> meta_meta = org.openzal.zal.Utils.decode( (String)meta_map.get(FN_METADATA) );

    int count_inv = 0;
    while( meta_meta.containsKey( "inv" + count_inv  ) )
    {
      Map<String, Object> meta_inv = (Map<String, Object>)meta_meta.get( "inv" + count_inv );

      int count_al = 0;
      while (meta_inv.containsKey("al" + count_al))
      {
        Map<String, Object> meta_al = (Map<String, Object>)meta_inv.get("al" + count_al);
        meta_inv.put( "al" + count_al, updateNumAt(meta_al) );
        count_al++;
      }

      meta_meta.put( "inv" + count_inv, updateNumAt(meta_inv) );
      count_inv++;
    }

    meta_map.put( FN_METADATA, Utils.encode(meta_meta) );
    return Utils.encode(meta_map);
  }

  private Map<String, Object> updateNumAt( Map<String, Object> map )
  {
    int count_at = 0;
    while (map.containsKey("at" + count_at)) {
      count_at++;
    }
    map.put("numAt", count_at);
    return map;
  }

  public boolean isLocalImport( final ZEBackupExtMap map )
          throws OperationBlockingError
  {
    if( null != map )
    {
      String newId = map.resolve(mAccount.getZimbraId());
      return mAccount.getZimbraId().equals(newId);
    }
    return false;
  }

  public Integer restore( Mailbox mbox, OperationContext zContext, final boolean deepRestore, final ZEBAccount dstAccount,
                                           final Date date, final ZERestoreOperation op, final Integer artificalFolderId, final boolean forceRestore )
          throws OperationBlockingError
  {
    ZEBackupExtMap extMap  = op.getExternalMap();
    ZEBackupMap    map     = dstAccount.getMap();

    setDate(date);

    if (op.getParameterMap().containsKey("maxFileSize"))
      mMaxFileSize = (Integer)op.getParameterMap().get("maxFileSize");

    ZELog.backup.debug(op, "Restoring item " + mItemId);

    if( mItemId < 0 )
    {
      ZELog.backup.debug(op, "Item " + mItemId + " ignored");
      return null;
    }

    try
    {
      trialCheck(op);

      if (mItemId <= Mailbox.getHighestSystemId()) {

        if (ZimbraVersion.current.isAtLeast(7) && mItemId == 12) {
          return 16; // system item 12 is mapped to id 16
        }

        if (isLocalImport(extMap)) {
          ZELog.backup.warn(op, "Skipping system item " + mItemId + " on local import");
          return mItemId;
        }

        if (!hasState()) {
          ZELog.backup.warn(op, "Missing Item information for item id " + mItemId);
          op.addUnrestorableItem(mAccount.getZimbraId(), mAccount.getMailName(), mItemId);
          return null;
        }

        Item item = createFakeZimbraItem(mbox, op);
        Folder oldFolder = new Folder(item);

        Folder newFolder = mbox.getFolderById(zContext, mItemId);
        mbox.rename(zContext, mItemId, newFolder.getType(), oldFolder.getName(), newFolder.getFolderId());

        if( op.isExternalRestore() )
        {
          Acl newAcl = new Acl();
          Acl acl = oldFolder.getACL();

          if( acl != null ) {
            List<Grant> grantList = acl.getGrants();
            for (Grant grant : grantList) {
              if( grant.hasGrantee() )
              {
                if( extMap.has( grant.getGranteeId()) )
                {
                  String newZimbraId = extMap.resolve(grant.getGranteeId());
                  newAcl.grantAccess(newZimbraId, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
                }
                else
                {
                  newAcl.grantAccess(grant.getGranteeId(), grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
                }
              }
              else
              {
                newAcl.grantAccess(null, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
              }
            }

            if (!Mailbox.ACLIsEmpty(newAcl)) {
              mbox.setPermissions(zContext, mItemId, newAcl);
            }
          }
        }
        else
        {
          Acl acl  = oldFolder.getACL();
          if (!Mailbox.ACLIsEmpty(acl)) {
            mbox.setPermissions(zContext, mItemId, acl);
          }
        }
        int[] ids = { mItemId };
        mbox.setColor( zContext, ids, newFolder.getType(), oldFolder.getColor() );

        if( op.getContext().inc( "numItemsRestored" ) % ITEMS_TO_NOTIFY == 0 ||op.getForceFeedbackUpdate() )
          op.feedback();
        return mItemId;
      }

      if( isLocalImport( extMap ) )
      {
        if( forceRestore == false )
        {
          Item item = null;
          try
          {
            item = mbox.getItemById(zContext, mItemId, (byte) -1);
          }
          catch( ZimbraException ex )
          {
            // Just ignore the exception
          }
          if( item != null )
          {
            ZELog.backup.warn(op, "Skipping item " + mItemId + ": already exists");
            return mItemId;
          }
        }
      }
      else
      {
        if( forceRestore == false && map.has(mAccount.getZimbraId(), mItemId) ) {
          if( !map.hasDirectory( mAccount.getZimbraId(), mItemId) )
          {
            ZELog.backup.debug(op, "Skipped item " + mItemId + " because it's already mapped");
            op.getContext().inc( "numItemsSkipped" );
          }
          return map.resolve( mAccount.getZimbraId(), mItemId);
        }
      }

      if( !hasState() )
        return null;

      Item           item = createFakeZimbraItem( mbox, op );
      Integer         folderId       = null;
      Integer         parentId       = null;
      int             oldFolderId    = item.getFolderId();
      int             oldParentId    = item.getParentId();

      if( oldParentId != oldFolderId )
      {
        if( !map.has( mAccount.getZimbraId(), oldParentId ) )
        {
          if( deepRestore )
          {
            final ZEBItem parentItem = mAccount.getBItem(oldParentId);
            parentId = parentItem.restore(mbox, zContext, deepRestore, dstAccount, date, op, null, forceRestore);
          }
        }
        else
        {
          parentId = map.resolve( mAccount.getZimbraId(), oldParentId);
        }
      }

      if( null == artificalFolderId )
      {
        if( !map.has( mAccount.getZimbraId(), oldFolderId ) ) {
          if( deepRestore )
          {
            final ZEBItem folderItem = mAccount.getBItem(oldFolderId);
            try
            {
              folderId = folderItem.restore( mbox, zContext, deepRestore, dstAccount, date, op, null, forceRestore );
            }
            catch(Exception e)
            {
              // Ignore this error
            }
          }
        }
        else
        {
          folderId = map.resolve(mAccount.getZimbraId(), oldFolderId );
        }

        if( null == folderId ) {
          byte type = getType();
          folderId = mbox.createFolder(zContext, "UnknownFolder_" + oldFolderId,
                  1, (byte) 0, type == MailItemType.FOLDER.toByte() ? MailItemType.UNKNOWN.toByte() : type, 0,
                  Item.Color.RED, null).getId();
          map.addDirectory( mAccount.getZimbraId(), oldFolderId, folderId);
          ZELog.backup.warn( op, "Unable to restore: " + mAccount.getZimbraId() + "/" + mItemId + " to its original parent" );
          ZELog.backup.info(op, "Adding folder " + oldFolderId + " => " + folderId);
        }
      }
      else
      {
        folderId = artificalFolderId;
      }

      if( null == parentId )
        parentId = folderId;

      if( hasContent() )
      {
        try
        {
          final ZEBlobDigest digestComputer = new ZEBlobDigest();
          digestComputer.calculate( getContentStream() );
          if( !digestComputer.compareWith( getDigest() ) )
          {
            ZELog.backup.info("SAVED DIGEST: " + getDigest());
            if(ZimbraVersion.current.isAtLeast(8))
            {
              ZELog.backup.info("COMPUTED DIGESTS [SHA1 / SHA256]: " + digestComputer.getDigestSHA1() + " / " + digestComputer.getDigestSHA256());
            }
            else
            {
              ZELog.backup.info("COMPUTED DIGESTS: " + digestComputer.getDigestSHA1());
            }
            op.addDigestWarning(mAccount.getMailName(), mItemId);
          }
        }
        catch (IOException ex)
        {
          OperationBlockingError newEx = new UnableToRestoreZEItemError(op);
          newEx.initCause(ex);
          throw newEx;
        }
      }

      try
      {
        Integer createdItemId = createZimbraItem(mbox, zContext, item, folderId, parentId, dstAccount, map, extMap, op);
        if(createdItemId != null )
        {
          if (1 == item.getType())
          {
            ZELog.backup.info(op, "Adding folder " + mItemId + " => " + createdItemId);
            map.addDirectory(mAccount.getZimbraId(), mItemId, createdItemId);
          } else {
            ZELog.backup.info(op, "Adding item " + mItemId + " => " + createdItemId);
            map.add(mAccount.getZimbraId(), mItemId, createdItemId);
          }
        }

        if( op.getContext().inc( "numItemsRestored" ) % ITEMS_TO_NOTIFY == 0 ||op.getForceFeedbackUpdate() )
          op.feedback();

        return createdItemId;
      }
      catch( QuotaExceededException ex )
      {
        BlockingQuotaException newEx = new BlockingQuotaException(op, mbox.getAccount());
        newEx.initCause(ex);
        throw newEx;
      }
      catch( IOException ex )
      {
        OperationBlockingError newEx = new UnableToRestoreZEItemError(op);
        newEx.initCause(ex);
        throw newEx;
      }
    } catch (OperationBlockingError ex) {
      throw ex;
    } catch (Exception ex) {
      throw new OperationBlockingError(ex);
    }
  }

  public String getPath()
  {
    return getPath( mAccount.getPath(), mItemId );
  }

  public static String getPath( final String absPath, final int id )
  {
    final String key = String.valueOf(id);
    String relativePath;
    if (key.length() >= 2)
      relativePath = "/items/" + key.substring(key.length() - 2, key.length()) + "/" + key;
    else
      relativePath = "/items/0" + key + "/" + key;
    return absPath + relativePath;
  }

  //-------------------------------------------------------------------------------------------

  public boolean isDraft()
  {
    if( getFolderId() == 6 )
      return true;
    try {
      final long flags = Long.valueOf(getAttribute(FN_FLAGS, "0"));
      if (0 == (flags & Flag.BITMASK_DRAFT))
        return false;
      return true;
    }
    catch(Throwable ex)
    {
      ZELog.backup.debug(this, "Exception: " + Utils.exceptionToString(ex));
    }

    return false;
  }


  public int getFolderId()
  {
    try {
      return Integer.valueOf(getAttribute(FN_FOLDER_ID, "0"));
    }
    catch(Throwable ex)
    {
      ZELog.backup.debug(this, "Exception: " + Utils.exceptionToString(ex));
    }
    return 0;
  }

  public String resolveVirtualPath()
          throws OperationBlockingError
  {
    if (mItemId == 11 || mItemId == 1)
      return "/";

    Integer folderId = Integer.valueOf(getAttribute(FN_FOLDER_ID, "0"));

    String parentPath = null;
    ZEBItem bitem = null;
    try
    {
      bitem = mAccount.getBItem(folderId);
      bitem.setDate(getDate());
      parentPath = bitem.resolveVirtualPath();
    }
    finally
    {
      if (bitem != null)
        bitem.close();
    }

    String name = getAttribute(FN_NAME, "");
    return ( parentPath.equals("/") ? "" : parentPath ) +  "/" + name;
  }

  //-------------------------------------------------------------------------------------------

  public void delete(final ZEScanOperation op)
          throws OperationBlockingError
  {
    if( isDeleted() )
      return;

    try
    {
      ZELog.backup.debug(op, "Marking item " + getId() + " on account " + mAccount.getMailName() + " as deleted");
      // Mark as deleted
      JSONObject newState = null;
      newState = mMetadata.createNewState();
      newState.put( "deleted", true );
      mMetadata.addNewState( newState );
      op.getContext().inc( "numUpItems" );
      mMetadata.move( new File( getPath() + ".del") );
    }
    catch( OperationBlockingError ex )
    {
      op.getContext().setAttr( "lastItemId", mItemId );
      ex.setOperation(op);
      throw ex;
    }
  }

  public boolean isDeleted()
          throws OperationBlockingError
  {
    if( hasState() )
    {
      assertState();
      return mCurrentState.optBoolean("deleted")  || mAccount.isDeleted();
    }
    return true;
  }

  public Date getStartDate()
          throws OperationBlockingError
  {
    assertState();
    final long startDateMs = mCurrentState.optLong( "start_date", 0 );

    final Date startDate = new Date(startDateMs);
    return startDate;
  }

  public Date getEndDate()
          throws OperationBlockingError
  {
    assertState();
    final long endDateMs = mCurrentState.optLong( "end_date", 0 );

    Date endDate = null;
    if( endDateMs != 0 )
      endDate = new Date(endDateMs);
    return endDate;
  }

  public Set<String> listDigests()
          throws OperationBlockingError
  {
    final Set<String> list = new HashSet<String>();
    if( hasState() )
    {
      final JSONArray states = mMetadata.getStates();
      for( int n=0; n < states.length(); ++n )
      {
        final JSONObject state = states.getJSONObject(n);
        final String digest = state.optString("digest", null);
        if (null != digest)
          list.add(digest);
      }
    }
    return list;
  }

  public long getAge()
          throws OperationBlockingError
  {
    if( !hasState() )
      return 0;
    long now = System.currentTimeMillis();
    assertState();
    try
    {
      long startDateMs = mCurrentState.getLong( "start_date" );
      return now - startDateMs;
    }
    catch( JSONException ex )
    {
      OperationBlockingError newEx = new OperationBlockingError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public boolean stateIsAfter( final Date cdate )
          throws OperationBlockingError
  {
    if( !hasState() )
      return false;
    else if( null == cdate )
      return true;

    assertState();
    try
    {
      if( !mCurrentState.optBoolean("deleted") && mAccount.isDeleted() )
      {
        Date tmp = mAccount.getDate();
        mAccount.setDate( mDate );
        boolean isAfter = mAccount.stateIsAfter(cdate);
        mAccount.setDate( tmp );
        return isAfter;
      }

      long endDateMs = mCurrentState.optLong( "end_date", 0 );
      if( endDateMs != 0 )
      {
        Date endDate = new Date(endDateMs);
        return endDate.after(cdate);
      }
      long startDateMs = mCurrentState.getLong( "start_date" );
      Date startDate = new Date(startDateMs);
      return startDate.after(cdate);
    }
    catch( JSONException ex )
    {
      OperationBlockingError newEx = new OperationBlockingError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public boolean stateIsBefore( final Date cdate )
          throws OperationBlockingError
  {
    if( !hasState() )
      return false;
    else if( null == cdate )
      return true;
    assertState();
    try
    {
      if( !mCurrentState.optBoolean("deleted") && mAccount.isDeleted()  )
      {
        Date tmp = mAccount.getDate();
        mAccount.setDate( mDate );
        boolean isBefore = mAccount.stateIsBefore(cdate);
        mAccount.setDate( tmp );
        return isBefore;
      }

      long startDateMs = mCurrentState.getLong( "start_date" );
      Date startDate = new Date(startDateMs);
      return startDate.before(cdate);
    }
    catch( JSONException ex )
    {
      OperationBlockingError newEx = new OperationBlockingError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public void trialCheck( final ZEOperation op )
          throws OperationBlockingError
  {
    if(PackageVendor.sInstance.isZimbraVersion()) {
      return;
    }

    License license = LicenseManagerImp.getInstance().getLicense();

    if( (license instanceof TrialLicense) && hasState() )
    {
      final TrialLicense trialLicense = (TrialLicense) license;

      assertState();

      long start_date;
      try
      {
        start_date = mCurrentState.getLong( "start_date" );
      }
      catch( JSONException ex )
      {
        return;
      }

      final long trial_month = 30 * 24 * 60 * 60 * 1000l;
      if( ( trialLicense.getStartDate().getTimeInMillis() - start_date ) > trial_month )
      {
        // Send notification
        ZESimpleNotification simpleNotification = new ZESimpleNotification(
            NotificationGroup.TRIAL,
            "JalreTia ZxBackup - Operation Not Completed",

            "This is an automated notification from ZxBackup.\n" +
            "The operation couldn't be completed because you are trying to import " +
            "data exported more than 30 days ago.\n" +
            "This is not allowed while running on Trial Mode.\n" +
            "Please obtain and upload a valid JalreTia Suite license in order to " +
            "bypass this limitation.",

            SeverityLevel.CRITICAL,
            null,
            Collections.<String>emptySet() );

        mZeNotifier.notify( simpleNotification );

        throw new BackupTooOldError( op );
      }
    }
  }

  public void synchronize( Item item, final ZEScanOperation op )
          throws OperationBlockingError,
                 TrivialIOError
  {
    if( item.getId() < 0 )
      return;

    try
    {
      trialCheck( op );

      Mailbox mbox = Mailbox.getByItem(item);

      if( !mAccount.hasState() )
      {
        try {
          Account thisAccount = mbox.getAccount();
          mAccount.synchronize( thisAccount, mbox, 0, op );
        }
        catch (ZimbraException ex)
        {
          OperationBlockingError newEx = new UnableToRetrieveAccountForMailboxError(op, mbox.getId());
          newEx.initCause(ex);
          throw newEx;
        }
      }

      if(op.isPurging())
      {
        Iterator<String> it = listDigests().iterator();
        while(it.hasNext())
          op.removeOldDigestFromList(it.next());
      }

      String newZimbraMetadata = item.encodeZimbraMetadata();
      JSONObject lastState = mMetadata.getState(null);
      JSONObject newState = null;

      boolean digestChanged = false;
      boolean metadataChanged = false;

      if( op.getContext().inc( "numCheckedItems" ) % ITEMS_TO_NOTIFY == 0 ||
          op.getForceFeedbackUpdate() )
        op.feedback();

      if(( null == lastState ) || !lastState.has("metadata") )
      {
        metadataChanged = true;
        digestChanged   = true;
      }
      else if( !lastState.getString("metadata").equals(newZimbraMetadata) )
      {
        metadataChanged = true;
        if( !lastState.optString("digest").equals( item.getDigest() ) )
          digestChanged = true;
      }

      if( hasState() && (!digestChanged || op.isDeep()) && getContentFile() != null )
      {
        if( !getContentFile().exists() )
        {
          digestChanged = true;
        }
      }

      if( digestChanged )
      {
        try
        {
          boolean rewrote = writeContent(item.getContentStream(), item.getDigest(), item.getSize(), op);
          if( rewrote )
            op.getContext().inc( "numContentFiles" );
        }
        catch(NoSuchBlobException ex)
        {
          OperationBlockingError newEx = new UnableToAccessZimbraFileError(op, item);
          newEx.initCause(ex);
          if( !logNoSuchBlobData(mbox, item) )
          {
            String account;
            try {
              account = mAccount.getMailName();
            } catch (Exception e) {
              account = "";
            }
            op.addScanSkippedItem(item.getId(), account, newEx);
            ZELog.backup.warn("The item id=" + item.getId() + ", mailbox=" + mbox.getId() +
                    " seems to have just been deleted.");
            return;
          } else {
            throw newEx;
          }
        }
        catch(ZimbraException ex)
        {
          OperationBlockingError newEx = new UnableToAccessZimbraFileError(op, item);
          newEx.initCause(ex);
          throw newEx;
        }
        catch( IOException ex )
        {
          OperationBlockingError newEx = new IOWritingError(op);
          newEx.initCause(ex);
          throw newEx;
        }
      }

      if( metadataChanged )
      {
        newState = mMetadata.createNewState();

        newState.put("type", Item.getNameForType(item.getType()) );
        if( null == lastState )
          op.getContext().inc( "numNewItems" );
        else
          op.getContext().inc( "numUpItems" );

        newState.put("metadata", newZimbraMetadata);
        newState.put("digest", item.getDigest());
        mMetadata.addNewState(newState);

        // Here we can cleanup old digest since we are sure to overwrite
        // the old state
        if( op.isPurging() )
          op.removeOldDigestFromList( item.getDigest() );
      }
    } catch (OperationBlockingError ex) {
      op.getContext().setAttr("lastItemId", mItemId);
      ex.setOperation(op);
      throw ex;
    }
  }

  private boolean logNoSuchBlobData(Mailbox mbox, Item item) {
    Item newItem;
    try {
      newItem = mbox.getItemById(mbox.newOperationContext(), item.getId(), item.getType());
    } catch (ZimbraException e) {
      return false;
    }
    String path;
    try {
      path = newItem.getPath();
    } catch (ZimbraException e) {
      path = null;
    }
    final StringBuilder sb = new StringBuilder();
    sb.append("No such blob: mailbox=").append(mbox.getId());
    sb.append(", item=").append(newItem.getId());
    if (path != null) {
      sb.append(", path=").append(path);
    }
    sb.append(", type=").append(Item.getNameForType(newItem.getType()));
    String name = newItem.getName();
    if (name != null && !name.isEmpty()) {
      sb.append(", name=").append(name);
    }
    sb.append(", date=").append(DateUtils.createDateFormat().format(new Date(newItem.getDate())));
    long modificationDate = newItem.getDate();
    ZELog.backup.warn(sb.toString());
    return true;
  }

  public void softScan(final ZEScanOperation op)
          throws OperationBlockingError
  {
    Iterator<String> it = listDigests().iterator();
    while(it.hasNext())
      op.removeOldDigestFromList(it.next());
    op.getContext().inc( "numBackuppedItems" );
  }

  public byte getType()
          throws OperationBlockingError
  {
    return Item.getTypeForName(getStringType());
  }

  public String getStringType()
          throws OperationBlockingError
  {
    assertState();
    return mCurrentState.getString("type");
  }

  private String getAttribute( String key, String def )
          throws OperationBlockingError
  {
    assertState();

    try
    {
      final String encodedString = mCurrentState.getString("metadata");
      final Metadata meta = new Metadata(encodedString);
      return meta.get(key, def);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  public void close()
          throws OperationBlockingError
  {
    flush();
  }

  private void flush()
          throws OperationBlockingError
  {
    mMetadata.flush();
  }

  // Tag Hack: a single numeric tag is a bitmask from an older backup,
  // so each set bit becomes a temporary tag name
  private List<String> trasformTag( String[] artags )
  {
    List<String> tags = new ArrayList<String>( Arrays.<String>asList(artags) );
    if( tags.size() == 1 )
    {
      if( tags.get(0).matches( "[0-9]+" ) )
      {
        long bitmask = Long.valueOf(tags.get(0));

        tags.clear();
        for (int n = 0; n < 63; ++n)
        {
          long tagMask = 1l << n;
          if ((bitmask & tagMask) != 0)
          {
            tags.add("JalreTia_tmp_" + tagMask);
          }
        }
      }
    }
    return tags;
  }

  // -----------------------------------------------------------------------------------------------
  // HACK !!!
  // IMPORT FROM ZIMBRA 8 TO ZIMBRA 7

  private long restore_tag_and_return_bitmask_hackTag8to7( ZERestoreOperation op, OperationContext zContext, Mailbox mbox )
          throws ZimbraException
  {
    final String encodedMetadata = mCurrentState.getString("metadata");
    final Map<String, Object> meta = Utils.decode(encodedMetadata);
    final String rawTags = (String) meta.get(FN_TAGS);

    if( null != rawTags )
    {
      final String[] tagNames = rawTags.substring( (rawTags.charAt(0) == 0) ? 1 : 0 ).split("\u0000");
      Map<String, Long> restoredtagMap = (Map<String, Long>) op.getContext().getAttr("restored_hack_7_8_list");
      if (restoredtagMap == null) {
        restoredtagMap = new HashMap<String, Long>();
        op.getContext().setAttr("restored_hack_7_8_list", restoredtagMap);
      }

      long bitmask = 0;
      for( String tag : tagNames )
      {
        if( !restoredtagMap.containsKey(tag) )
        {
          final Tag newTag = mbox.createTag(zContext, tag, new Item.Color(16316979L));
          restoredtagMap.put(tag, newTag.getBitmask());
        }
        bitmask |= restoredtagMap.get(tag);
      }
      return bitmask;
    }
    return 0;
  }

  private ParsedMessage getCalendarAttachments(Invite oldInvite, boolean attachmentsIndexingEnabled) throws MessagingException, ZimbraException, OperationBlockingError, IOException {
    if (getContentFile() != null) {
      MimeMultipart newMimeMultipart = new MimeMultipart();
      MimeMessage newMimeMessage = new MimeMessage(MailSession.getSession());
      MimeMessage mimeMessage = new MimeMessage(null, getContentStream());
      ParsedMessage parsedMessage = new ParsedMessage(mimeMessage, attachmentsIndexingEnabled);
      MimePart attachmentPart = null;
      if (parsedMessage.hasAttachments()) {
        List<MPartInfo> messagePartList = parsedMessage.getMessageParts();
        for (MPartInfo messagePart : messagePartList) {
          if (messagePart.getParent() != null) {
            MimePart mimePart = messagePart.getMimePart();
            newMimeMultipart.addBodyPart(new MimeBodyPart(mimePart.getInputStream()));
          }
        }
      }
      newMimeMessage.setContent(newMimeMultipart);
      return new ParsedMessage(newMimeMessage, attachmentsIndexingEnabled);
    }
    return null;
  }

  private Item restoreCalendarItemOld(OperationContext zContext, Mailbox mbox, int folderId, CalendarItem calendarItem) throws OperationBlockingError, IOException, MessagingException {
    List<Invite> inviteList = calendarItem.getInvites();
    int calItemId = 0;
    for (Invite invite : inviteList) {
      Invite clonedInvite = invite.newCopy();
      ParsedMessage parsedMessage = null;
      try {
        parsedMessage = getCalendarAttachments(clonedInvite, mbox.attachmentsIndexingEnabled());
      } catch (MessagingException ex) {
        ZELog.backup.info(this, "Unable to read attachments of calendar item " + clonedInvite.getMailItemId() + ", exception: " + Utils.exceptionToString(ex));
      }
      calItemId = mbox.addInvite(zContext, clonedInvite, folderId, parsedMessage, true, false, false);
    }
    return (mbox.getCalendarItemById(zContext, calItemId));
  }

  private Item restoreCalendarItem(OperationContext zContext, Mailbox mbox, int folderId, CalendarItem calendarItem) throws OperationBlockingError, IOException, MessagingException {
    Item newItem = null;
    MimeMessage mimeMessage = null;
    PlainTextToHtmlConverterStub stub = new PlainTextToHtmlConverterStub();
    if (hasContent())
      mimeMessage = new MimeMessage(null, getContentStream());
    Invite invite = calendarItem.getDefaultInviteOrNull();
    CalendarItemData calendarItemData;
    if (hasContent()) {
      calendarItemData = new CalendarItemData(invite, calendarItem.getParsedMessage((PlainTextToHtmlConverter) stub, mbox, mimeMessage, invite));
    } else {
      calendarItemData = new CalendarItemData(invite, null);
    }
    List<Invite> invitesException = invite.getRecurrencesInvitees(Invite.TYPE_EXCEPTION);
    List<Invite> invitesCancelled = invite.getRecurrencesInvitees(Invite.TYPE_CANCELLATION);
    List<CalendarItemData> exceptionList = new ArrayList<CalendarItemData>(invitesException.size() + invitesCancelled.size());
    List<Invite> exceptionAndCancellationInvetes = new ArrayList<Invite>();
    exceptionAndCancellationInvetes.addAll(invitesException);
    exceptionAndCancellationInvetes.addAll(invitesCancelled);
    for (Invite exceptionInvite : exceptionAndCancellationInvetes) {
      if (hasContent())
        exceptionList.add(new CalendarItemData(exceptionInvite, calendarItem.getParsedMessage((PlainTextToHtmlConverter) stub, mbox, mimeMessage, exceptionInvite)));
      else
        exceptionList.add(new CalendarItemData(exceptionInvite, null));

    }
    try {
      if (ZimbraVersion.current.isAtLeast(8))
        newItem = mbox.setCalendarItem(zContext, folderId, 0, new String[0], calendarItemData, exceptionList, null, 0);
      else
        newItem = mbox.setCalendarItem(zContext, folderId, 0, 0, calendarItemData, exceptionList, null, 0);
    } catch (ZimbraException e) {
      ZELog.backup.debug(this, "Unable to restore calendar: " + Utils.exceptionToString(e));
    }
    return newItem;
  }
  // ----------------------------------------------------------------------------------------------

  private Integer createZimbraItem( Mailbox mbox, OperationContext zContext, final Item item,
                                final int folderId, final int parentId,
                                final ZEBAccount dstAccount, final ZEBackupMap map,
                                final ZEBackupExtMap extMap, final ZERestoreOperation op )
          throws OperationBlockingError,
          ZimbraException,
          IOException
  {
    final int itemId = item.getId();
    Object        createdItem    = null;

    op.getContext().setAttr( "lastItemId", mItemId );
    try
    {
      switch (item.getType())
      {
        case 1: // folder
          {
            Folder folder = item.toFolder();

            int flags = folder.getFlagBitmask() & ~Flag.BITMASK_UNCACHED;
            if( null == folder.getACL() || folder.getACL().isEmpty() )
              flags &= ~Flag.BITMASK_NO_INHERIT;
            else
              flags |= Flag.BITMASK_NO_INHERIT;

            createdItem = mbox.createFolder( zContext, folder.getName(), folderId,
                                             folder.getAttributes(), folder.getDefaultView(),
                                             flags, item.getColor(), folder.getUrl() );

            if( op.isExternalRestore() )
            {
              Acl newAcl = new Acl();
              Acl acl = folder.getACL();
              if( acl != null ) {
                List<Grant> grantList = acl.getGrants();


                for (Grant grant : grantList) {
                  if( grant.hasGrantee() )
                  {
                    String newZimbraId = null;
                    if (null != extMap && extMap.has(grant.getGranteeId())) {
                      newZimbraId = extMap.resolve(grant.getGranteeId());
                      newAcl.grantAccess(newZimbraId, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());

                    } else {
                      newAcl.grantAccess(grant.getGranteeId(), grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
                    }
                  }
                  else
                  {
                    newAcl.grantAccess(null, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
                  }
                }

                if (!Mailbox.ACLIsEmpty(newAcl)) {
                  mbox.setPermissions(zContext, ((Item) createdItem).getId(), newAcl);
                }
              }
            }
            else
            {
              Acl acl  = folder.getACL();
              if (!Mailbox.ACLIsEmpty(acl)) {
                mbox.setPermissions(zContext, ((Item) createdItem).getId(), acl);
              }
            }
            break;
          }
        case 2: // search folder
          {
            SearchFolder sFolder = item.toSearchFolder();
            createdItem = mbox.createSearchFolder( zContext, folderId, sFolder.getName(),
                                                   sFolder.getQuery(),
                                                   sFolder.getReturnTypes(),
                                                   sFolder.getSortField(),
                                                   sFolder.getFlagBitmask() & ~Flag.BITMASK_UNCACHED,
                                                   item.getColor() );
            break;
          }
        case 3: // tag
          {
            if (ZimbraVersion.current.lessThan(8) && op.compareBackupZimbraVersion("8.0.0") >= 0) break;
            boolean alreadyExists = true;
            Tag tag = item.toTag();
            try
            {
              createdItem = mbox.getTagByName( zContext, item.getName() );
            }
            catch( NoSuchItemException nsie )
            {
              alreadyExists = false;
            }
            if( !alreadyExists )
            {
              if( ZimbraVersion.current.isAtLeast(8) )
              {
                Integer tagId = tag.getId();
                if( op.isExternalRestore() && tagId < 256 && op.compareBackupZimbraVersion("8.0.0") == -1)  // should be a system tag
                {
                  long tagMask = 1L << (tagId-64);
                  String tagName = "JalreTia_tmp_" + tagMask;
                  createdItem = mbox.createTag( zContext, tagName, item.getColor() );

                  op.addTagToRename(mAccount.getMailName(), tagName, tag.getName());
                }
                else
                {
                  createdItem = mbox.createTag( zContext, tag.getName(), item.getColor() );
                }
              }
              else
              {
                // For zimbra 7 backups, tags are numerics and they have
                // id that goes from 1
                // 1 -> 2^1
                // 2 -> 2^2
                // 3 -> 2^3
                // ..
                // So I create and re-name tags until the correct tag is crated, then
                // I delete all the tmp-tag created

                List<Item> toBeDeleted = new ArrayList<Item>();
                int num = 0;
                while(true)
                {
                  String tmpName = "JalreTia_tmp_" + (++num);
                  createdItem = mbox.createTag(zContext, tmpName, item.getColor());
                  if (((Item) createdItem).getId() >= itemId)
                  {
                    Iterator<Item> it = toBeDeleted.iterator();
                    while(it.hasNext())
                    {
                      mbox.delete(zContext, it.next().getId(), (byte) 3);
                    }

                    if( ((Item) createdItem).getId() != itemId )
                    {
                      // Something went wrong ... delete tag ignore this tag
                      mbox.delete(zContext, ((Item) createdItem).getId(), (byte) 3);
                      createdItem = null;
                    }
                    else
                    {
                      // Here we go fixing the name
                      mbox.rename( zContext, ((Item) createdItem).getId(), (byte) 3, item.getName(), ((Item) createdItem).getFolderId() );
                    }
                    break;
                  }
                  toBeDeleted.add((Item) createdItem);
                }
              }
            }
            else
            {
              // The tag already exist ...
              mbox.delete(zContext, ((Item) createdItem).getId(), (byte) 3);
              createdItem = mbox.createTag( zContext, tag.getName(), item.getColor() );
            }
            break;
          }
        case 5: // message
          {
            Message message = item.toMessage();
            final File file = getContentFile();

            Long bitmask  = null;
            List<String> tags  = null;
            if( ZimbraVersion.current.isAtLeast(8) )
              tags = trasformTag( message.getTags() );
            else if (  op.compareBackupZimbraVersion("8.0.0") >= 0 )
              bitmask = restore_tag_and_return_bitmask_hackTag8to7(op, zContext, mbox);
            else
              bitmask = message.getTagBitmask();

            final InputStream inputStream = getContentStream(file);
            boolean           tagAsImapDeleted = false;
            try
            {
              int               mask = ~Flag.BITMASK_UNCACHED;
              if( !op.getRestoreIMAPDeletedFlag() )
              {
                mask = ~( Flag.BITMASK_UNCACHED | Flag.BITMASK_DELETED );
                tagAsImapDeleted = ( Flag.BITMASK_DELETED & message.getFlagBitmask() ) != 0;
              }

              if( ZimbraVersion.current.isAtLeast(8) ) {
                createdItem = mbox.addMessage(zContext, inputStream, (int) file.length(), Long.valueOf(message.getDate()),
                        folderId, true, message.getFlagBitmask() & mask, tags, -1, message.getRecipients(), null);
              } else{
                createdItem = mbox.addMessage(zContext, inputStream, (int) file.length(), Long.valueOf(message.getDate()),
                        folderId, true, message.getFlagBitmask() & mask, bitmask, -1, message.getRecipients(), null);
              }
            }
            catch (InvalidRequestException ex)
            {
              ZELog.backup.warn(op, "Mail rejected by zimbra validator: " + item.getId());
              throw new MailRejectedError(op, item);
            }
            finally
            {
              IOUtils.closeQuietly(inputStream);
            }

            final List<String> customDataSections = message.getCustomDataSections();
            Iterator<String> it = customDataSections.iterator();
            while( it.hasNext() )
            {
              String section = it.next();
              Item.CustomMetadata cm = item.getCustomData(section);
              mbox.setCustomData(zContext, ((Item) createdItem).getId(), (byte) 5, cm);
            }

            if( tagAsImapDeleted )
            {
              Tag tag = op.getImapDeletedTag();
              if( null == tag )
              {
                try
                {
                  tag = mbox.getTagByName(zContext, "imap deleted");
                }
                catch (Throwable ex) { }
                if( null == tag )
                {
                  try
                  {
                    tag = mbox.createTag(zContext, "imap deleted", Item.Color.RED);
                  }
                  catch (Throwable ex) { }
                }
                op.setImapDeletedTag(tag);
              }

              try
              {
                if (tag != null) {
                  if (ZimbraVersion.current.isAtLeast(8)) {
                    tags.add("imap deleted");
                    mbox.setTags(zContext, ((Item) createdItem).getId(), ((Item) createdItem).getType(), tags);
                  } else {
                    mbox.setTags(zContext, ((Item) createdItem).getId(), ((Item) createdItem).getType(), bitmask | tag.getBitmask());
                  }
                }
              }
              catch (Throwable ex) { }
            }
            break;
          }
        case 6: // contact
          {
            Contact contact = item.toContact();
            Map<String, String> fields = contact.getAllFields();

            if( fields.containsKey("dn") )
            {
              ZELog.backup.debug(op, "GAL contact " + itemId + " ignored.");
              break;
            }

            List<String> tags  = null;
            if( ZimbraVersion.current.isAtLeast(8) ) {
              tags = trasformTag( contact.getTags() );

              if (fields.get("dlist") != null && fields.get("dlist").length() > 0)
              {
                String    dlist        = fields.remove("dlist");
                ContactGroup contactGroup = new ContactGroup();
                Pattern        dlistPattern = Pattern.compile( "(([\\s]*)(\"[^\"]*\")*[^,]*[,]*)" );
                Matcher        matcher      = dlistPattern.matcher(dlist);
                while (matcher.find())
                {
                  String token = matcher.group();
                  if( token.length() > 0 )
                  {
                    if( token.endsWith(",") )
                      token = token.substring(0, token.length() - 1);
                    String addr = token.trim();
                    if( addr.length() > 0 )
                    {
                      try {
                        contactGroup.addMember(ContactGroup.Type.INLINE, addr);
                      } catch (ZimbraException e) {
                        ZELog.backup.info(op, "Skipping duplicate contact group member: " + addr);
                      }
                    }
                  }
                }
                fields.put("groupMember", contactGroup.encode());
              }
            }

            if ("group".equals(fields.get("type")))
              op.addContactGroup(mAccount.getZimbraId(), mItemId);

            ParsedContact pc;
            if (getContentFile() == null) {
              pc = new ParsedContact(fields);
            } else {
              pc = new ParsedContact(fields, getContent());
            }

            Long bitmask = null;
            if( ZimbraVersion.current.lessThan(8) ) {
              if ( op.compareBackupZimbraVersion("8.0.0") >= 0 )
                bitmask = restore_tag_and_return_bitmask_hackTag8to7(op, zContext, mbox);
              else
                bitmask = contact.getTagBitmask();
            }

            if( ZimbraVersion.current.isAtLeast(8) ) {
              createdItem = mbox.createContact(zContext, pc, folderId, tags );
            } else {
              createdItem = mbox.createContact(zContext, pc, folderId, Utils.bitmaskToTags(bitmask));
            }
            break;
          }
        case 8:  // document
        case 14: // wiki
          {
            Document document = item.toDocument();
            if( ZimbraVersion.current.isAtLeast(7) && item.getType() == 14 ) {
              WikiPage.WikiContext wikiPageContext = new WikiPage.WikiContext(zContext);
              String content;
              if( hasContent() ) {
                content = new String(getContent(), "UTF-8");
              } else {
                ZELog.backup.warn("Missing content for document " + mbox.getAccountId() + "/" + item.getId() + ": restoring empty content");
                content = "Content not found";
              }

              WikiTemplate wikiTemplate = new WikiTemplate(content, mbox.getAccountId(), Integer.toString(item.getFolderId()), item.getName());
              WikiTemplate.Context wikiTemplateContext = new WikiTemplate.Context(wikiPageContext, item, wikiTemplate);
              byte[] newContent = wikiTemplate.toString(wikiTemplateContext).getBytes("UTF-8");
              InputStream inputStream = new ByteArrayInputStream(newContent);
              item.unsetFlag(Flag.BITMASK_UNCACHED);
              ParsedDocument pd = new ParsedDocument( inputStream, document.getName(), "application/x-zimbra-doc; charset=utf-8", document.getDate(), document.getCreator(), document.getDescription() );
              createdItem = mbox.createDocument(zContext,  16, pd, (byte) 8, item.getFlagBitmask());
            } else {
              InputStream contentInputStream = null;

              try {
                if( hasContent() ) {
                  contentInputStream = getContentStream();
                } else {
                  ZELog.backup.warn("Missing content for document " + mbox.getAccountId() + "/" + item.getId() + ": restoring empty content");
                  contentInputStream = new ByteArrayInputStream(new byte[0]);
                }

                createdItem = mbox.createDocument(zContext, folderId, document.getName(), document.getContentType(), document.getCreator(),
                        document.getDescription(), document.isDescriptionEnabled(), contentInputStream, item.getType());
              }
              finally {
                IOUtils.closeQuietly(contentInputStream);
              }
            }
            break;
          }
        case 9: // note
          {
            String content;
            if( hasContent() ) {
              content = new String(getContent(), "UTF-8");
            } else {
              ZELog.backup.warn("Missing content for note " + mbox.getAccountId() + "/" + item.getId() + ": restoring empty content");
              content = "";
            }
            Note note = item.toNote();
            createdItem = mbox.createNote(zContext, content, note.getBounds(), item.getColor(), folderId);
            restoreTags(op, note, ((Item) createdItem));
            break;
          }
        case 11: // appointment
        case 15: // task
          {
            CalendarItem calendarItem = item.toCalendarItem();
            try {
              if( hasContent() && ZimbraVersion.current.is(8,0,3)){
                createdItem = restoreCalendarItemOld(zContext, mbox, folderId, calendarItem);
              }
              else{
                createdItem = restoreCalendarItem(zContext, mbox, folderId, calendarItem);
              }

              if( createdItem != null ) {
                restoreTags(op, calendarItem, ((Item) createdItem));
                CalendarItem tmpCalItem = ((Item) createdItem).toCalendarItem();
                mbox.copyCalendarReplyInfo(calendarItem, tmpCalItem, zContext);
              }

            } catch (ZimbraException ex) {
              ZELog.backup.debug(this, "Unable to restore calendar responses: " + Utils.exceptionToString(ex));
            } catch (MessagingException e) {
              ZELog.backup.debug(this, "Unable to restore calendar responses: " + Utils.exceptionToString(e));
            }
            break;
          }
        case 13: // mountpoint
          {
            Mountpoint mountpoint = item.toMountpoint();

            String      ownerId  = null;
            Integer     remoteId = null;

            if( !op.isExternalRestore() )
            {
              ownerId  = mountpoint.getOwnerId();
              remoteId = mountpoint.getRemoteId();
            }
            else
            {
              if( extMap.has( mountpoint.getOwnerId() ) )
              {
                ownerId = extMap.resolve( mountpoint.getOwnerId() );

                ZEBAccount ownerAccount = dstAccount.getColleague(ownerId);
                try
                {
                  ZEBackupMap otherMap = ownerAccount.getMap();
                  if( otherMap.has( mountpoint.getOwnerId(), mountpoint.getRemoteId() ) )
                  {
                    remoteId = otherMap.resolve( mountpoint.getOwnerId(), mountpoint.getRemoteId() );
                  }
                  else
                  {
                    op.incWarningCount();
                    ZELog.backup.warn(op,
                                      "unable to restore mountpoint: itemId not found: " +
                                      mountpoint.getOwnerId() + "/" + mountpoint.getRemoteId() + " "
                                      + mountpoint.toString() );
                    break;
                  }
                }
                finally
                {
                  ownerAccount.close();
                }
              }
              else
              {
                op.incWarningCount();
                ZELog.backup.warn(op,
                                  "unable to resolve mountpoint: accountId not found: " +
                                  mountpoint.getOwnerId() + "/" + mountpoint.getRemoteId() + " "
                                  + mountpoint.toString() );
                ZELog.backup.warn(op, "restoring mountpoint with originals ids, see FixShares CLI command to fix this.");
                ownerId  = mountpoint.getOwnerId();
                remoteId = mountpoint.getRemoteId();
              }
            }

            createdItem = mbox.createMountpoint(
                    zContext, folderId, mountpoint.getName(), ownerId, remoteId,
                    mountpoint.getRemoteUuid(), mountpoint.getDefaultView(),
                    mountpoint.getFlagBitmask() & ~Flag.BITMASK_UNCACHED, item.getColor());
            break;
          }
        case 16: // chat
          {
            Chat chat = item.toChat();
            ParsedMessage pm = new ParsedMessage(this.getContent(), mbox.attachmentsIndexingEnabled());

            if (ZimbraVersion.current.isAtLeast(8))
            {
              List<String> tags = trasformTag(chat.getTags());

              createdItem = mbox.createChat(zContext, pm, folderId,
                      (chat.getFlagBitmask() & ~Flag.BITMASK_UNCACHED),
                      new Tags(tags));
            }
            else
            {
              createdItem = mbox.createChat(zContext, pm, folderId,
                      (chat.getFlagBitmask() & ~Flag.BITMASK_UNCACHED),
                      Tags.extractFromItem(chat));
            }

            mbox.setDate(zContext, ((Item)createdItem).getId(), ((Item)createdItem).getType(), chat.getDate());
            break;
          }
        case 17: // comment
          {
            Comment  comment = item.toComment();

            // NOTE if the account id is taken from the current database is a situation of external restore
            // and:
            // 1) it is restored on the account that originated it
            // 2) it is restored on the mountpoint
            // the creator id is just not reliable ...
            createdItem = mbox.createComment(zContext, parentId, comment.getText(), comment.getCreatorAccountId());
            break;
          }
        case 18: // link
          {
            Link link = item.toLink();
            String      ownerId  = null;
            Integer     remoteId = null;

            if( op.isExternalRestore() )
            {
              if( extMap.has( link.getOwnerId() ) )
              {
                ownerId = extMap.resolve( link.getOwnerId() );
                ZEBAccount ownerAccount = dstAccount.getColleague(ownerId);
                try
                {
                  ZEBackupMap otherMap = ownerAccount.getMap();
                  if( otherMap.has( link.getOwnerId(), link.getRemoteId() ) )
                  {
                    remoteId = otherMap.resolve( link.getOwnerId(), link.getRemoteId() );
                  }
                  else
                  {
                    op.incWarningCount();
                    ZELog.backup.warn(op,
                                      "unable to restore link: itemId not found: " +
                                      link.getOwnerId() + "/" + link.getRemoteId() + " " +
                                      link.toString());
                    break;
                  }
                }
                finally
                {
                  ownerAccount.close();
                }
              }
              else
              {
                op.incWarningCount();
                ZELog.backup.warn(op,
                                  "unable to resolve link: accountId not found: " +
                                  link.getOwnerId() + "/" + link.getRemoteId() + " " +
                                  link.toString());
                ZELog.backup.warn(op,
                                  "restoring link with originals ids, see FixShares CLI command " +
                                  "to fix this.");
                ownerId  = link.getOwnerId();
                remoteId = link.getRemoteId();
              }
            }
            else
            {
              ownerId  = link.getOwnerId();
              remoteId = link.getRemoteId();
            }

            createdItem = mbox.createLink(zContext, parentId, link.getName(), ownerId, remoteId);
            break;
          }
      }

      // If the item has a digest
      // Here I purge its digest in case of states of items
      // are modified during the same schedule run
      // ie: draft message mods.
      final String digest = getDigest();
      if( null != digest && !digest.isEmpty() )
      {
        Utils.purgeMessageCache( digest );
      }
    } catch( AlreadyExistsException ex )
    {
      final String path = resolveVirtualPath();
      Folder folder = null;
      try
      {
        folder = mbox.getFolderByPath( zContext, path );
      }
      catch( Exception ende )
      {
        // Do nothing
      }
      if( null != folder )
        return folder.getId();
      ZELog.backup.warn( op, "unable to get folder: " + path );
      return null;
    }
    if (createdItem != null) {
      return ((Item)createdItem).getId();
    } else {
      return null;
    }
  }

  private void restoreTags(ZERestoreOperation op, Item oldItem, Item newItem) throws ZimbraException {
    long bitmask = 0;
    if (ZimbraVersion.current.lessThan(8) ){
      if (op.compareBackupZimbraVersion("8.0.0") >= 0 )
        bitmask = restore_tag_and_return_bitmask_hackTag8to7(op, mProvisioning.createZContext() , newItem.getMailbox());
      else
        bitmask = oldItem.getTagBitmask();
    }

    if (ZimbraVersion.current.isAtLeast(8)){
      List<String> tags = Arrays.asList(oldItem.getTags());
      if( op.compareBackupZimbraVersion("8.0.0") == -1 )
        tags = trasformTag(oldItem.getTags());
      newItem.getMailbox().setTags(mProvisioning.createZContext(), newItem.getId(), newItem.getType(), tags);
    }
    else
    {
      newItem.getMailbox().setTags(mProvisioning.createZContext(), newItem.getId(), newItem.getType(), bitmask);
    }
  }

}
