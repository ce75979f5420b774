/*
 * Writes bytes to a temporary file, opens it as a vfs File through FSProvider over a BlockingFS
 * rooted at "/", and passes it with a BlobInfoFromDb row to
 * ZEPowerstoreUtils.isSizeAndDigestEquals. The expected digest always comes from ZEBlobDigest over
 * sContent, so a file holding sContent matches by construction, and each test changes one side to
 * get a mismatch.
 */
package com.jalretia.powerstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.utils.FSProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The blob checker's verdict on a blob file against its database row.
 */
public class ZEPowerstoreUtilsTest
{
  /**
   * The reference blob, 24 bytes long: "Subject: check" is 14, the three CRLF pairs add 6, "body"
   * adds 4.
   */
  private static final byte[] sContent = "Subject: check\r\n\r\nbody\r\n".getBytes(StandardCharsets.UTF_8);

  private static String digestOf(byte[] content) throws Exception
  {
    ZEBlobDigest digest = new ZEBlobDigest();
    digest.calculate(new ByteArrayInputStream(content));
    return digest.getDigestSHA256();
  }

  private static File blobFile(byte[] content) throws Exception
  {
    // getFile takes an AbsolutePath under the "/" root, so the temporary path is made absolute
    // first.
    java.nio.file.Path path = Files.createTempFile("blob", ".msg");
    Files.write(path, content);
    return new FSProvider(new BlockingFS(new AbsolutePath("/"))).getFile(new AbsolutePath(path.toAbsolutePath().toString()));
  }

  private static CheckBlobResult check(long size, String digest, byte[] onDisk) throws Exception
  {
    // The tests vary only the size and digest arguments; every other value of the row stays fixed.
    BlobInfoFromDb blob = new BlobInfoFromDb(300, size, 2, digest, 5, false, false, null);
    return ZEPowerstoreUtils.isSizeAndDigestEquals(blob, blobFile(onDisk));
  }

  @Test
  public void matchingSizeAndDigestIsCorrect() throws Exception
  {
    assertTrue(check(sContent.length, digestOf(sContent), sContent).isSuccess());
  }

  @Test
  public void otherSizeOrDigestIsAMismatch() throws Exception
  {
    // The row claims 25 bytes while the file holds 24, so the check fails on size and its message
    // starts with "Size Mismatch".
    CheckBlobResult size = check(sContent.length + 1, digestOf(sContent), sContent);
    assertEquals(CheckBlobResult.Status.SIZE_DIGEST_MISMATCH, size.getStatus());
    assertTrue(size.getMessage().startsWith("Size Mismatch"));

    // "BODY" has the same length as "body", so the size still matches at 24 and only the digest
    // differs.
    byte[] changed = "Subject: check\r\n\r\nBODY\r\n".getBytes(StandardCharsets.UTF_8);
    CheckBlobResult digest = check(sContent.length, digestOf(sContent), changed);
    assertEquals(CheckBlobResult.Status.SIZE_DIGEST_MISMATCH, digest.getStatus());
    assertTrue(digest.getMessage().startsWith("Digest Mismatch"));
  }

  @Test
  public void digestMismatchShowsTheFoundDigests() throws Exception
  {
    byte[] changed = "Subject: check\r\n\r\nBODY\r\n".getBytes(StandardCharsets.UTF_8);
    ZEBlobDigest found = new ZEBlobDigest();
    found.calculate(new ByteArrayInputStream(changed));
    String message = check(sContent.length, digestOf(sContent), changed).getMessage();
    // The message is passed as the assertion text so a failure shows it; its tail must carry the
    // SHA1 and SHA256 of the bytes actually on disk.
    assertTrue(message, message.endsWith("Found SHA1: " + found.getDigestSHA1() + " SHA256: " + found.getDigestSHA256()));
  }
}
