package com.jalretia.powerstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalretia.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.mail.util.ByteArrayDataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.index.IndexerManager;

/**
 * The volume, HSM, dedup, blob check and indexing jobs through the module as the entry starts it,
 * on mail of a new account.
 */
public class PowerstoreJobsTest
{
  private static PowerstoreFixture sFixture;

  @BeforeClass
  public static void start() throws Exception
  {
    sFixture = new PowerstoreFixture();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    sFixture.stop();
  }

  private static String message(String subject)
  {
    return "From: admin@example.com\r\nTo: user@example.com\r\nSubject: " + subject + "\r\n\r\nthe body of "
      + subject + "\r\n";
  }

  @Test
  public void volumesAreCreatedUpdatedShownAndDeleted() throws Exception
  {
    StoreVolume volume = sFixture.createVolume("secondary", false);
    assertTrue(sFixture.run("getAllVolumes").toString().contains(volume.getName()));

    assertTrue(sFixture.run("doUpdateVolume", "currentVolumeName", volume.getName(), "volumeThreshold", "1024")
      .getBoolean("ok"));
    JSONObject stats = sFixture.run("getVolumeStats", "volumeName", volume.getName()).getJSONObject("response");
    assertEquals(1024L, stats.getJSONObject("volume").getLong("threshold"));

    assertTrue(sFixture.run("doDeleteVolume", "volumeName", volume.getName()).getBoolean("ok"));
    assertNull(sFixture.mVolumeManager.getVolumeByName(volume.getName()));
    assertFalse(sFixture.run("doDeleteVolume", "volumeName", volume.getName()).getBoolean("ok"));
  }

  @Test
  public void deduplicateLinksTwoCopiesOfOneBlob() throws Exception
  {
    StoreVolume primary = sFixture.mVolumeManager.getCurrentMessageVolume();
    StoreVolume volume = sFixture.createVolume("primary", true);
    try
    {
      String mime = message("twice " + UUID.randomUUID());
      int first = sFixture.addMessage(mime);
      int second = sFixture.addMessage(mime);
      assertFalse(Files.isSameFile(sFixture.blobFile(volume, first), sFixture.blobFile(volume, second)));

      sFixture.runAndWait("doDeduplicate", "volumeNameList", volume.getName());
      assertTrue(Files.isSameFile(sFixture.blobFile(volume, first), sFixture.blobFile(volume, second)));
    }
    finally
    {
      sFixture.run("doUpdateVolume", "currentVolumeName", primary.getName(), "volumeCurrent", "true");
      sFixture.runAndWait("doMoveVolumeBlobs", "srcVolumeName", volume.getName(), "dstVolumeName", primary.getName());
      sFixture.run("doDeleteVolume", "volumeName", volume.getName());
    }
  }

  @Test
  public void moveBlobsToTheSecondaryVolumeAndBack() throws Exception
  {
    StoreVolume primary = sFixture.mVolumeManager.getCurrentMessageVolume();
    StoreVolume secondary = sFixture.mVolumeManager.getCurrentSecondaryMessageVolume();
    StoreVolume volume = sFixture.createVolume("secondary", true);
    try
    {
      String marker = "hsm" + UUID.randomUUID().toString().replace("-", "");
      int id = sFixture.addMessage(message(marker));

      sFixture.runAndWait("doMoveBlobs", "customHSMPolicy", "message:before:+1day " + marker);
      assertNotNull(sFixture.blobFile(volume, id));
      assertNull(sFixture.blobFile(primary, id));
      assertTrue(new String(sFixture.mailbox().getMessageById(null, id).getContent(), StandardCharsets.UTF_8)
        .contains("the body of " + marker));

      sFixture.runAndWait("doMoveVolumeBlobs", "srcVolumeName", volume.getName(), "dstVolumeName", primary.getName());
      assertNull(sFixture.blobFile(volume, id));
      assertNotNull(sFixture.blobFile(primary, id));
    }
    finally
    {
      if (secondary != null)
      {
        sFixture.run("doUpdateVolume", "currentVolumeName", secondary.getName(), "volumeCurrent", "true");
      }
      sFixture.run("doDeleteVolume", "volumeName", volume.getName());
    }
  }

  @Test
  public void checkBlobsReportsARemovedBlobFile() throws Exception
  {
    StoreVolume primary = sFixture.mVolumeManager.getCurrentMessageVolume();
    int id = sFixture.addMessage(message("check " + UUID.randomUUID()));
    Files.delete(sFixture.blobFile(primary, id));

    JSONObject response = sFixture.runAndWait("doCheckBlobs", "command", "start", "volumeNames", primary.getName(),
      "mailboxIDs", String.valueOf(sFixture.mailbox().getId())).getJSONObject("response");
    String log = new String(Files.readAllBytes(new java.io.File(response.getString("log path")).toPath()),
      StandardCharsets.UTF_8);
    assertTrue(log.contains("Missing Blob file: Mailbox id: " + sFixture.mailbox().getId() + " - Item id: " + id + " "));

    assertTrue(sFixture.runAndWait("doFixVolumes", "fixFiles", "check").getBoolean("ok"));
  }

  @Test
  public void theRegisteredIndexerGivesTheTextOfAnAttachment() throws Exception
  {
    byte[] rtf = "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard Quarterly numbers attached\\par}"
      .getBytes(StandardCharsets.US_ASCII);
    String text = IndexerManager.extractPlainText(new ByteArrayDataSource(rtf, "application/rtf"), "application/rtf",
      "rtf", "report.rtf");
    assertEquals("Quarterly numbers attached", text.trim());
  }
}
