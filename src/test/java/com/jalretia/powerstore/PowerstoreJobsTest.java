/*
 * Drives the storage module's volume, HSM, dedup, blob check, service and indexing jobs through a
 * fixture shared by the whole class. Each test issues named commands with key/value arguments
 * through run, or runAndWait for background jobs, then checks blob files on disk, volume lookups,
 * job logs or stored notifications. Volumes, current-volume settings and stored configuration
 * persist between tests. Tests that create a volume therefore delete it again, most in a finally
 * block that also moves blobs off it and restores the current volumes. Messages carry random
 * markers, so searches and blob checks see only the test's own mail. A local HTTP server stands in
 * for the S3 bucket of the S3 test.
 */
package com.jalretia.powerstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalretia.config.ConfigListener;
import com.jalretia.config.ConfigListenerManager;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeInstanceId;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.notification.NotificationStore;
import com.jalretia.notification.StoredNotification;
import com.jalretia.s3.S3StoreDescriptor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openzal.zal.Store;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.ZalBlob;
import org.openzal.zal.index.IndexerManager;

/**
 * The volume, HSM, dedup, blob check and indexing jobs through the module as the entry starts it,
 * on mail of a new account.
 */
public class PowerstoreJobsTest
{
  /**
   * One fixture for all tests, created before the first and stopped after the last; whatever a
   * test leaves behind, later tests see.
   */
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

  /**
   * A minimal MIME message with CRLF line ends. Its body holds "the body of " plus the subject,
   * which tests search for after moving a blob to prove its content still reads.
   */
  private static String message(String subject)
  {
    return "From: admin@example.com\r\nTo: user@example.com\r\nSubject: " + subject + "\r\n\r\nthe body of "
      + subject + "\r\n";
  }

  @Test
  public void volumesAreCreatedUpdatedShownAndDeleted() throws Exception
  {
    StoreVolume volume = sFixture.createVolume("secondary", false);
    // The new volume's name must appear in the getAllVolumes listing.
    assertTrue(sFixture.run("getAllVolumes").toString().contains(volume.getName()));

    // The threshold is set to 1024 and then read back through getVolumeStats.
    assertTrue(sFixture.run("doUpdateVolume", "currentVolumeName", volume.getName(), "volumeThreshold", "1024")
      .getBoolean("ok"));
    JSONObject stats = sFixture.run("getVolumeStats", "volumeName", volume.getName()).getJSONObject("response");
    assertEquals(1024L, stats.getJSONObject("volume").getLong("threshold"));

    assertTrue(sFixture.run("doDeleteVolume", "volumeName", volume.getName()).getBoolean("ok"));
    assertNull(sFixture.mVolumeManager.getVolumeByName(volume.getName()));
    // Deleting the same volume a second time reports ok false rather than throwing.
    assertFalse(sFixture.run("doDeleteVolume", "volumeName", volume.getName()).getBoolean("ok"));
  }

  @Test
  public void deduplicateLinksTwoCopiesOfOneBlob() throws Exception
  {
    // Read before createVolume, because finally makes this volume current again and moves the
    // blobs back onto it.
    StoreVolume primary = sFixture.mVolumeManager.getCurrentMessageVolume();
    StoreVolume volume = sFixture.createVolume("primary", true);
    try
    {
      // A random subject makes the two identical copies unique to this test, so deduplication has
      // exactly these two to link.
      String mime = message("twice " + UUID.randomUUID());
      int first = sFixture.addMessage(mime);
      int second = sFixture.addMessage(mime);
      // Before the job, each message has its own blob file.
      assertFalse(Files.isSameFile(sFixture.blobFile(volume, first), sFixture.blobFile(volume, second)));

      sFixture.runAndWait("doDeduplicate", "volumeNameList", volume.getName());
      // After deduplication both item ids resolve to the same file.
      assertTrue(Files.isSameFile(sFixture.blobFile(volume, first), sFixture.blobFile(volume, second)));
    }
    finally
    {
      // Order matters: the old primary becomes current first, so the blobs are then moved off the
      // test volume before it is deleted.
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
      // One alphanumeric token used as the search term of the HSM policy, so only this message
      // matches it.
      String marker = "hsm" + UUID.randomUUID().toString().replace("-", "");
      int id = sFixture.addMessage(message(marker));

      // The custom policy selects messages before one day from now that contain the marker, which
      // includes the message just added.
      sFixture.runAndWait("doMoveBlobs", "customHSMPolicy", "message:before:+1day " + marker);
      assertNotNull(sFixture.blobFile(volume, id));
      assertNull(sFixture.blobFile(primary, id));
      // After the move the message content still reads from the new volume.
      assertTrue(new String(sFixture.mailbox().getMessageById(null, id).getContent(), StandardCharsets.UTF_8)
        .contains("the body of " + marker));

      // Moving every blob back makes the primary volume hold the blob again and the test volume
      // empty.
      sFixture.runAndWait("doMoveVolumeBlobs", "srcVolumeName", volume.getName(), "dstVolumeName", primary.getName());
      assertNull(sFixture.blobFile(volume, id));
      assertNotNull(sFixture.blobFile(primary, id));
    }
    finally
    {
      // There may be no secondary volume before the test; only an existing one is made current
      // again.
      if (secondary != null)
      {
        sFixture.run("doUpdateVolume", "currentVolumeName", secondary.getName(), "volumeCurrent", "true");
      }
      sFixture.run("doDeleteVolume", "volumeName", volume.getName());
    }
  }

  @Test
  public void everyHsmPolicyMovesItsFirstResults() throws Exception
  {
    StoreVolume secondary = sFixture.mVolumeManager.getCurrentSecondaryMessageVolume();
    StoreVolume volume = sFixture.createVolume("secondary", true);
    String first = "hsm" + UUID.randomUUID().toString().replace("-", "");
    String second = "hsm" + UUID.randomUUID().toString().replace("-", "");
    try
    {
      sFixture.addMessage(message(first));
      int id = sFixture.addMessage(message(second));
      // The first policy is set on its own; the second call passes policyToAdd so it is added
      // instead of replacing.
      sFixture.run("setHSMPolicy", "hsmPolicy", "message:before:+1day " + first);
      sFixture.run("setHSMPolicy", "hsmPolicy", "message:before:+1day " + second, "policyToAdd", "true");

      // With no custom policy, the job runs on the stored policies, and the second message's blob
      // must land on the new secondary.
      sFixture.runAndWait("doMoveBlobs");
      assertNotNull(sFixture.blobFile(volume, id));
    }
    finally
    {
      // Both policies are removed so later moves are not driven by them.
      sFixture.run("removeHSMPolicy", "hsmPolicy", "message:before:+1day " + first);
      sFixture.run("removeHSMPolicy", "hsmPolicy", "message:before:+1day " + second);
      if (secondary != null)
      {
        sFixture.run("doUpdateVolume", "currentVolumeName", secondary.getName(), "volumeCurrent", "true");
      }
      // Blobs go back to whatever the current primary volume is at cleanup time.
      sFixture.runAndWait("doMoveVolumeBlobs", "srcVolumeName", volume.getName(), "dstVolumeName",
        sFixture.mVolumeManager.getCurrentMessageVolume().getName());
      sFixture.run("doDeleteVolume", "volumeName", volume.getName());
    }
  }

  @Test
  public void moveVolumeBlobsOntoAVolumeOfTheSamePathKeepsTheBlob() throws Exception
  {
    StoreVolume primary = sFixture.mVolumeManager.getCurrentMessageVolume();
    StoreVolume volume = sFixture.createVolume("primary", true);
    String twin = volume.getName() + "-twin";
    // The twin is a second primary volume with the same root path as the first.
    sFixture.run("doCreateVolume", "volumeType", "primary", "volumeName", twin, "volumePath", volume.getRootPath());
    try
    {
      String marker = "same" + UUID.randomUUID().toString().replace("-", "");
      int id = sFixture.addMessage(message(marker));

      // Moving blobs between two volumes that share one path must leave the blob readable, not
      // deleted.
      sFixture.runAndWait("doMoveVolumeBlobs", "srcVolumeName", volume.getName(), "dstVolumeName", twin);
      assertTrue(new String(sFixture.mailbox().getMessageById(null, id).getContent(), StandardCharsets.UTF_8)
        .contains("the body of " + marker));
    }
    finally
    {
      // Each volume is emptied onto the primary before both are deleted.
      sFixture.run("doUpdateVolume", "currentVolumeName", primary.getName(), "volumeCurrent", "true");
      sFixture.runAndWait("doMoveVolumeBlobs", "srcVolumeName", volume.getName(), "dstVolumeName", primary.getName());
      sFixture.runAndWait("doMoveVolumeBlobs", "srcVolumeName", twin, "dstVolumeName", primary.getName());
      sFixture.run("doDeleteVolume", "volumeName", volume.getName());
      sFixture.run("doDeleteVolume", "volumeName", twin);
    }
  }

  /**
   * A bucket of an S3 service on localhost, as much of it as the store uses: objects in memory by path, put, got
   * and deleted; the ETag is the MD5 the client checks.
   */
  private static HttpServer fakeS3(final Map<String, byte[]> objects) throws Exception
  {
    // Port 0 takes any free port; the test later reads the actual one from the server address.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      // A PUT stores the request body and then falls through, so its reply carries the stored
      // object's ETag and no body.
      if (method.equals("PUT"))
      {
        objects.put(path, IOUtils.toByteArray(exchange.getRequestBody()));
      }
      // DELETE removes the object; every other method only reads it.
      byte[] object = method.equals("DELETE") ? objects.remove(path) : objects.get(path);
      if (object == null || method.equals("DELETE"))
      {
        // DELETE always answers 204 whether or not the object existed; a missing object for any
        // other method answers 404. Length -1 means no body.
        exchange.sendResponseHeaders(method.equals("DELETE") ? 204 : 404, -1);
      }
      else
      {
        // The ETag is the quoted MD5 hex of the stored bytes.
        exchange.getResponseHeaders().set("ETag", "\"" + DigestUtils.md5Hex(object) + "\"");
        // Only GET sends the object; any other method gets headers only.
        exchange.sendResponseHeaders(200, method.equals("GET") ? object.length : -1);
        exchange.getResponseBody().write(method.equals("GET") ? object : new byte[0]);
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  @Test
  public void moveBlobsOntoAnS3VolumeAndReadThemBack() throws Exception
  {
    // A concurrent map, since the handler writes it on the server's thread while the test reads
    // it.
    Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    HttpServer s3 = fakeS3(objects);
    StoreVolume primary = sFixture.mVolumeManager.getCurrentMessageVolume();
    StoreVolume secondary = sFixture.mVolumeManager.getCurrentSecondaryMessageVolume();
    // A short random store name, so leftovers from one run do not clash with the next.
    String name = "junit-s3-" + UUID.randomUUID().toString().substring(0, 8);
    // The local store cache directory must exist before blobs are written through the S3 store.
    new File(LocalStoreCache.DEFAULT_PATH).mkdirs();
    try
    {
      assertTrue(sFixture.run("addS3Store", "name", name, "url", "localhost:" + s3.getAddress().getPort(),
        "accessKey", "key", "secret", "secret", "bucketName", "jalretia", "protocol", "HTTP").getBoolean("ok"));
      // the stores configured when the module starts are registered (the fixture has no Hazelcast to tell a change)
      sFixture.stop();
      // Restarting server mode registers the stores configured so far, including the one just
      // added; the wait lets start-up operations finish.
      sFixture.mModule.startServerMode();
      sFixture.waitForOperations();
      // The S3 volume carries the store's name and is made current so the next move goes to it.
      sFixture.run("doUpdateVolume", "currentVolumeName", name, "volumeCurrent", "true");
      String marker = "s3" + UUID.randomUUID().toString().replace("-", "");
      int id = sFixture.addMessage(message(marker));

      sFixture.runAndWait("doMoveBlobs", "customHSMPolicy", "message:before:+1day " + marker);
      assertNull(sFixture.blobFile(primary, id));
      // The object key contains "/<mailbox id>/<item id>-", so a blob for this message reached the
      // fake bucket.
      assertTrue(objects.keySet().toString().contains("/" + sFixture.mailbox().getId() + "/" + id + "-"));
      assertTrue(new String(sFixture.mailbox().getMessageById(null, id).getContent(), StandardCharsets.UTF_8)
        .contains("the body of " + marker));
      JSONObject stats = sFixture.run("getVolumeStats", "volumeName", name).getJSONObject("response");
      // Exactly one item moved onto the S3 volume.
      assertEquals(1L, stats.getJSONObject("volume").getLong("lastItemMovedCount"));

      // a blob stored through the local cache is fetched again from S3 once its cache file is gone
      Store store = sFixture.mInjector.getInstance(StoreManager.class).getStore(sFixture.mVolumeManager.getVolumeByName(name).getId());
      File source = File.createTempFile("blob", ".msg");
      Files.write(source.toPath(), marker.getBytes(StandardCharsets.UTF_8));
      // A temporary file holding the marker is linked into the store, and its local cache file is
      // deleted at once.
      Files.delete(store.link(new ZalBlob(source, primary.getId()), sFixture.mailbox(), id, 1000).getLocalBlob().getFile().toPath());
      // getMailboxBlob must download the object again, recreating a local file whose content is
      // the marker.
      assertEquals(marker, new String(Files.readAllBytes(store.getMailboxBlob(sFixture.mailbox(), id, 1000).getLocalBlob()
        .getFile().toPath()), StandardCharsets.UTF_8));
    }
    finally
    {
      if (secondary != null)
      {
        sFixture.run("doUpdateVolume", "currentVolumeName", secondary.getName(), "volumeCurrent", "true");
      }
      // Blobs are moved off the S3 volume while the fake server is still running to serve them.
      sFixture.runAndWait("doMoveVolumeBlobs", "srcVolumeName", name, "dstVolumeName", primary.getName());
      StoreVolume s3Volume = sFixture.mVolumeManager.getVolumeByName(name);
      if (s3Volume != null)
      {
        // as the config listener drops a store no longer configured
        sFixture.mInjector.getInstance(StoreManager.class).unregister(s3Volume.getId());
        sFixture.run("doDeleteVolume", "volumeName", name);
      }
      // the store's configuration goes too, or the next start registers it again against the stopped fake S3
      ServerConfig config = sFixture.mInjector.getInstance(ConfigProvider.class).getServerConfig(sFixture.mProvisioning.getLocalServer());
      // A copy of the configured stores minus this one is written back as the s3Stores attribute.
      Set<S3StoreDescriptor> stores = new HashSet<S3StoreDescriptor>(config.getS3Stores());
      for (Iterator<S3StoreDescriptor> it = stores.iterator(); it.hasNext(); )
      {
        if (it.next().getName().equals(name))
        {
          it.remove();
        }
      }
      config.setAttribute(Attribute.s3Stores, stores);
      // The fake server stops with no delay, only after all cleanup that reaches it.
      s3.stop(0);
    }
  }

  @Test
  public void checkBlobsReportsRemovedEditedAndStrayBlobFiles() throws Exception
  {
    StoreVolume primary = sFixture.mVolumeManager.getCurrentMessageVolume();
    int id = sFixture.addMessage(message("check " + UUID.randomUUID()));
    // Deleting this blob file gives one missing blob.
    Files.delete(sFixture.blobFile(primary, id));
    Path edited = sFixture.blobFile(primary, sFixture.addMessage(message("edit " + UUID.randomUUID())));
    // "edit" becomes "EDIT" at the same length, so only the digest of this blob differs.
    Files.write(edited, new String(Files.readAllBytes(edited), StandardCharsets.UTF_8).replace("edit", "EDIT")
      .getBytes(StandardCharsets.UTF_8));
    // A stray file beside the blob, named as item 99999, which no message owns.
    Path stray = edited.resolveSibling("99999-1.msg");
    Files.write(stray, "stray".getBytes(StandardCharsets.UTF_8));

    // The check is limited to the primary volume and the test mailbox, and its response gives the
    // log path and the operation id.
    JSONObject response = sFixture.runAndWait("doCheckBlobs", "command", "start", "volumeNames", primary.getName(),
      "mailboxIDs", String.valueOf(sFixture.mailbox().getId())).getJSONObject("response");
    String log = new String(Files.readAllBytes(new java.io.File(response.getString("log path")).toPath()),
      StandardCharsets.UTF_8);
    assertTrue(log.contains("Missing Blob file: Mailbox id: " + sFixture.mailbox().getId() + " - Item id: " + id + " "));
    assertTrue(log.contains("Unexpected blob found Mailbox id: " + sFixture.mailbox().getId() + " - Item id: 99999 "));
    // Notifications of this operation are joined together, and the summary must count exactly one
    // blob with a wrong digest.
    String summary = "";
    for (StoredNotification notification : sFixture.mInjector.getInstance(NotificationStore.class).getNotifications())
    {
      if (response.getString("operationId").equals(notification.getOperationId()))
      {
        summary += notification.getText();
      }
    }
    assertTrue(summary, summary.contains("blobs with wrong digest : 1\n"));
    // The stray is removed so it does not stay in the shared volume.
    Files.delete(stray);

    assertTrue(sFixture.runAndWait("doFixVolumes", "fixFiles", "check").getBoolean("ok"));
  }

  @Test
  public void checkBlobsReportsEachStrayBlobAndNoEmptyFolder() throws Exception
  {
    StoreVolume primary = sFixture.mVolumeManager.getCurrentMessageVolume();
    Path blob = sFixture.blobFile(primary, sFixture.addMessage(message("strays " + UUID.randomUUID())));
    // Strays named "1-23.msg" and "12-3.msg" must be reported as items 1 and 12.
    Path first = Files.write(blob.resolveSibling("1-23.msg"), "one".getBytes(StandardCharsets.UTF_8));
    Path second = Files.write(blob.resolveSibling("12-3.msg"), "two".getBytes(StandardCharsets.UTF_8));
    try
    {
      JSONObject response = sFixture.runAndWait("doCheckBlobs", "command", "start", "volumeNames", primary.getName(),
        "mailboxIDs", String.valueOf(sFixture.mailbox().getId())).getJSONObject("response");
      String log = new String(Files.readAllBytes(new java.io.File(response.getString("log path")).toPath()),
        StandardCharsets.UTF_8);
      // The trailing " - " stops "Item id: 1" from matching the line for item 12.
      assertTrue(log.contains("Unexpected blob found Mailbox id: " + sFixture.mailbox().getId() + " - Item id: 1 - "));
      assertTrue(log.contains("Unexpected blob found Mailbox id: " + sFixture.mailbox().getId() + " - Item id: 12 - "));
      // No notification of this run may report an empty or missing folder.
      for (StoredNotification notification : sFixture.mInjector.getInstance(NotificationStore.class).getNotifications())
      {
        assertFalse(response.getString("operationId").equals(notification.getOperationId())
          && notification.getText().contains("volumes with empty or no folder"));
      }
    }
    finally
    {
      Files.delete(first);
      Files.delete(second);
    }
  }

  @Test
  public void theStoreManagerServiceStopsAndStartsItsConfigListeners() throws Exception
  {
    // The live map of registered config listeners, checked again after each service command.
    Map<AttributeInstanceId, ConfigListener> listeners = sFixture.mInjector.getInstance(ConfigListenerManager.class)
      .getRegisteredListener();
    // Key of the listener for the local store cache size on the local server.
    AttributeInstanceId cacheSize = new AttributeInstanceId(ConfigType.server,
      sFixture.mProvisioning.getLocalServer().getId(), Attribute.localStoreCacheSize);
    assertTrue(sFixture.run("doStopService", "service_name", "store-manager-service").getBoolean("ok"));
    // Stopping the service removes that listener, and starting it registers the listener again.
    assertFalse(listeners.containsKey(cacheSize));
    assertTrue(sFixture.run("doStartService", "service_name", "store-manager-service").getBoolean("ok"));
    assertTrue(listeners.containsKey(cacheSize));
  }

  @Test
  public void theRegisteredIndexerGivesTheTextOfAnAttachment() throws Exception
  {
    // A minimal RTF document whose only text is one sentence.
    byte[] rtf = "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard Quarterly numbers attached\\par}"
      .getBytes(StandardCharsets.US_ASCII);
    String text = IndexerManager.extractPlainText(new ByteArrayDataSource(rtf, "application/rtf"), "application/rtf",
      "rtf", "report.rtf");
    // The extracted text is trimmed, since only the sentence itself is compared.
    assertEquals("Quarterly numbers attached", text.trim());
  }
}
