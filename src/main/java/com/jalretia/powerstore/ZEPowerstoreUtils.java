/*
 * Static helpers for blob moves. They list mailboxes from the database, point an item's or
 * revision's volume column at a new volume, format lists as SQL parenthesised lists, describe an
 * item for logging, check a blob file's size and digest against the database values, and parse
 * mailbox, item and revision ids from a blob path. The only state they share is the compiled path
 * pattern.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.InvalidBlobPathError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openzal.zal.Connection;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;

public class ZEPowerstoreUtils
{
  /**
   * Groups are the root prefix, mailbox id, item id and revision; for example
   * "/store/0/42/msg/0/1001-7.msg" gives mailbox 42, item 1001 and revision 7.
   */
  private final static Pattern mInfoFromPath = Pattern.compile(
      "(.*)/\\d+/(\\d+)/msg/\\d+/(\\d+)-(\\d+)\\.msg");

  /**
   * Returns the ids and group ids of all mailboxes
   * @param conn: connection to DB queried for retrieving the mailboxes list
   * @return LinkedList of (mailbox id, group id) pairs
   * @throws SQLException: exception in case of unable to query DB
   */
  public static LinkedList<ZxPair<Integer, Integer>> getMailboxIds(Connection conn)
      throws SQLException
  {
    LinkedList<ZxPair<Integer, Integer>> mboxIdList = new LinkedList<ZxPair<Integer,Integer>>();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try{
      // Reads every row of zimbra.mailbox; the query sets no ordering, so the list follows the
      // database's row order.
      stmt = conn.prepareStatement("select id, group_id from zimbra.mailbox;");
      rs = stmt.executeQuery();
      while(rs.next())
      {
        Integer mboxId = rs.getInt(1);
        Integer mboxGroup = rs.getInt(2);
        mboxIdList.add(new ZxPair<Integer, Integer>(mboxId, mboxGroup));
      }
    }
    finally{
      // The result set is closed before its statement; an SQLException from the query still
      // reaches the caller after both are closed.
      if(rs != null)
        rs.close();
      if(stmt != null)
        stmt.close();
    }

    return mboxIdList;
  }

  /**
   * Updates the volume field for the item
   * @param conn: Connection to the DB to update item's info
   * @param mbox: mailbox which owns the item
   * @param blob: blob POJO which contains all data used to retrieve the item from DB
   * @param volId: the ID of the volume in which the item should be moved
   * @return true if it has correctly update the item.
   *
   */
  public static Boolean updateDbItem(Connection conn, Mailbox mbox, BlobInfoFromDb blob, String volId)
  {
    return updateDbItem(conn, mbox, blob, volId, false);
  }
  /**
   * The dumpster flag makes the update go to the dumpster variant of the item or revision table.
   */
  public static Boolean updateDbItem(Connection conn, Mailbox mbox, BlobInfoFromDb blob, String volId, boolean dumpster)
  {
    PreparedStatement stmt = null;
    String table;
    int p = 1, numRows = 0;
    String debugQuery;

    try
    {
      // Revision blobs are updated in the revision table, which is keyed by item_id; current items
      // are updated in the item table, which is keyed by id.
      if (blob.isRevision())
        table = ZimbraDatabase.getRevisionTableName(mbox,dumpster);
      else
        table = ZimbraDatabase.getItemTableName(mbox,dumpster);

      StringBuilder sb = new StringBuilder();
      // Matching mod_content as well as the id means that only the row for this exact content
      // revision is moved.
      sb.append("UPDATE ").append(table)
      .append(" SET ").append(StoreManagerConst.getVolumeField())
      .append(" = ? WHERE ")
      .append(ZimbraDatabase.IN_THIS_MAILBOX_AND);
      if (!blob.isRevision())
        sb.append("id = ? AND mod_content = ?");
      else
        sb.append("item_id = ? AND mod_content = ?");

      stmt = conn.prepareStatement(sb.toString());
      // A non-numeric volId throws NumberFormatException, which is not an SQLException and so
      // reaches the caller.
      stmt.setInt(p++, Integer.parseInt(volId));
      // setMailboxId returns the next free parameter index, which keeps the item id and
      // mod_content binds in the right positions.
      p = ZimbraDatabase.setMailboxId(stmt, mbox, p);
      stmt.setInt(p++, blob.getItemId());
      stmt.setInt(p++, blob.getModContent());
      // Captured before executing, so the zero-row log shows the query with its bound values.
      debugQuery = stmt.toString();
      numRows = stmt.executeUpdate();
      ZELog.powerstore.info("Updated: " + numRows + " " + blob.toString() );
    } catch (SQLException ex) {
      ZELog.powerstore.warn("Error updating volume info of the blob..." + ex.toString());
      // An SQL failure is logged and reported as false; the finally block still closes the
      // statement.
      return false;
    } finally {
      try{
        // Errors while closing are ignored, so they cannot change the result that was already
        // worked out.
        ZimbraDatabase.closeStatement(stmt);
      } catch(ZimbraException ex) {}
    }

    if (numRows == 0)
      ZELog.powerstore.err("No rows updated with the following query: " + debugQuery);

    // True only when at least one row changed; a stale mod_content or item id updates nothing and
    // returns false.
    return (numRows > 0);
  }

  public static <T> String listAsSQLString(List<T> array)
  {
    // For example, [3, 5, 8] gives "(3, 5, 8)" and an empty list gives "()"; elements are written
    // with toString, with no quoting or escaping.
    if (array.isEmpty())
      return "()";

    StringBuilder sb = new StringBuilder();
    sb.append("(");
    final int size = array.size();
    for (int i = 0; i < size; i++)
    {
      sb.append(array.get(i).toString());
      if (i != size -1)
        sb.append(", ");
    }
    sb.append(")");

    return sb.toString();
  }

  public static String getInfoMissingBlob(AbstractBlobInfo blob)
  {
    // Returned unchanged when looking up the item throws a ZimbraException.
    String infos = "No info available for this item.";
    try {
      Item item = blob.getMailItem();
      StringBuilder sb = new StringBuilder();
      sb.append("Item id: ").append(item.getId()).append(" - Type: ").append(Item.getNameForType(item.getType()));
      // Items with an empty name, such as messages, are described by subject; other items are
      // described by name.
      if( item.getName().isEmpty() )
        sb.append(" - Subject: ").append(item.getSubject());
      else
        sb.append(" - Name: ").append(item.getName());
      sb.append(" - Revision: ").append(blob.getModContent());
      infos = sb.toString();
    } catch (ZimbraException ex) {
      ZELog.powerstore.warn("Can't retrieve information for this item: " + ex.getMessage());
    }

    return infos;
  }

  public static CheckBlobResult isSizeAndDigestEquals(AbstractBlobInfo blob, File fileBlob) throws ZxError
  {
    ZEBlobDigest fsBlobDigest = new ZEBlobDigest();
    CheckBlobResult result = new CheckBlobResult(blob);

    try {
      // The digest and the byte count come from one pass over the file stream; the checks then run
      // as read, size and digest, and the first failure is returned.
      fsBlobDigest.calculate(fileBlob.openInputStreamWrapper(), blob);
    } catch(VfsError err){
      // A failure to read the file is also reported with SIZE_DIGEST_MISMATCH, with the error
      // message in the text.
      return new CheckBlobResult(CheckBlobResult.Status.SIZE_DIGEST_MISMATCH, "Unable to calculate blob digest: " + err.getMessage() + " for item " + blob.getItemId(), blob);
    } catch(ZxError err) {
      return new CheckBlobResult(CheckBlobResult.Status.SIZE_DIGEST_MISMATCH, "Unable to calculate blob digest: " + err.getMessage() + " for item " + blob.getItemId(), blob);
    }

    if (blob.getSize() != fsBlobDigest.getSize()) {
      // The message gives the expected size, the bytes read and the file's reported size, so a
      // short read can be told apart from a short file.
      return new CheckBlobResult(CheckBlobResult.Status.SIZE_DIGEST_MISMATCH,
          "Size Mismatch for file " + fileBlob.getPath() + ". " +
          "Expected: " + blob.getSize() +
          " - Read: " + fsBlobDigest.getSize() + " - File size: " + fileBlob.size().syncAndGet(), blob);
    }

    String expectedDigest = blob.getDigest();
    if (!fsBlobDigest.compareWith(expectedDigest)) {
      String message = fileBlob.getPath() + ". " +
          "Expected: " + expectedDigest + " - " +
          "Found SHA1: " + fsBlobDigest.getDigestSHA1();

      // The SHA256 value is added to the message only when running on Zimbra 8 or later.
      if(ZimbraVersion.current.isAtLeast(8))
         message = message + " SHA256: " + fsBlobDigest.getDigestSHA256();

      return new CheckBlobResult(CheckBlobResult.Status.SIZE_DIGEST_MISMATCH,
          "Digest Mismatch for file " + message, blob);
    }

    // Returned unchanged when both the size check and the digest check pass.
    return result;
  }

  public static BlobInfoFromPath getBlobInfoFromPath(StoreAccessorProvider storeAccessorProvider, String volumeId, String path) throws ZxError
  {
    Matcher infos = mInfoFromPath.matcher(path);
    // matches() needs the whole path to fit the pattern, so a path with a different layout or
    // extension is rejected.
    if (!infos.matches())
      throw new InvalidBlobPathError(path);

    try
    {
      // A number too large for an int, such as 99999999999, throws NumberFormatException and is
      // rethrown below as InvalidBlobPathError with that cause.
      Integer mboxId = Integer.parseInt(infos.group(2), 10);
      Integer itemId = Integer.parseInt(infos.group(3), 10);
      Integer revisionNumber = Integer.parseInt(infos.group(4), 10);
      // The root prefix in group 1 is not used; the store accessor comes from volumeId alone.
      return new BlobInfoFromPath(mboxId, itemId, revisionNumber, storeAccessorProvider.get(volumeId));
    }
    catch (NumberFormatException ex)
    {
      ZxError newEx = new InvalidBlobPathError(path);
      newEx.initCause(ex);
      throw newEx;
    }
  }
}
