package com.jalretia.powerstore.hsm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.powerstore.BlobInfoFromDb;
import com.jalretia.utils.FSProvider;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class HSMBlobDeduplicatorTest
{
  private static final byte[] sContent = "Subject: hello\r\n\r\nthe same body twice\r\n".getBytes(StandardCharsets.UTF_8);

  private static File write(java.io.File dir, String name, byte[] content, boolean gzip) throws Exception
  {
    java.io.File file = new java.io.File(dir, name);
    OutputStream out = new FileOutputStream(file);
    if (gzip)
    {
      out = new GZIPOutputStream(out);
    }
    out.write(content);
    out.close();
    return new FSProvider(new BlockingFS(new AbsolutePath("/"))).getFile(new AbsolutePath(file.getAbsolutePath()));
  }

  @Test
  public void onlyContentWithTheRecordedDigestIsLinked() throws Exception
  {
    ZEBlobDigest contentDigest = new ZEBlobDigest();
    contentDigest.calculate(new ByteArrayInputStream(sContent));
    String digest = contentDigest.getDigestSHA256();
    BlobInfoFromDb blob = new BlobInfoFromDb(257, sContent.length, 1, digest, 1, false, false, null);
    java.io.File dir = Files.createTempDirectory("dedup").toFile();

    assertTrue(HSMBlobDeduplicator.matchesDigest(write(dir, "plain.msg", sContent, false), blob, digest));
    assertTrue(HSMBlobDeduplicator.matchesDigest(write(dir, "compressed.msg", sContent, true), blob, digest));
    assertFalse(HSMBlobDeduplicator.matchesDigest(write(dir, "changed.msg", "other".getBytes(StandardCharsets.UTF_8), false), blob, digest));
    assertFalse(HSMBlobDeduplicator.matchesDigest(write(dir, "nodigest.msg", sContent, false), blob, ""));
  }
}
