/*
 * Feeds single redolog entries to ZEBackupRedologHandler and records which scan factory it calls.
 * The handler gets a fresh provisioning and three factory stubs that only log their call as text
 * and return null; two other constructor arguments are null. handle writes one entry to a temp
 * file and reads its header into an op with one reader, while a second reader is placed at the
 * payload. The handler receives the op together with that second reader. Tests compare mCreated
 * with the expected calls: op code 7 with an account id gives an account scan unless the account
 * is closed, op code 8 gives a delete scan of the entry's mailbox id, and op code 6 or a disabled
 * handler gives none.
 */
package com.jalretia.backup;

import com.jalretia.op.backup.scan.AccountScanOperation;
import com.jalretia.op.backup.scan.AccountScanOperationFactory;
import com.jalretia.op.backup.scan.DeleteAccountScanOperation;
import com.jalretia.op.backup.scan.DeleteAccountScanOperationFactory;
import com.jalretia.op.backup.scan.ItemScanOperation;
import com.jalretia.op.backup.scan.ItemScanOperationFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.openzal.zal.Account;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.redolog.RedoLogInput;
import org.openzal.zal.redolog.TransactionId;
import org.openzal.zal.redolog.op.RedoableOp;

import static org.junit.Assert.assertEquals;

/**
 * The real-time scanner's choice of what to scan for a redolog op: the operation factory it asks
 * for, and with which account or mailbox.
 */
public class ZEBackupRedologHandlerTest
{
  /**
   * One line per factory call, in call order; each test instance starts with it empty.
   */
  private final List<String> mCreated = new ArrayList<String>();
  private ProvisioningImp         mProvisioning;
  private ZEBackupRedologHandler  mHandler;

  @Before
  public void setUp()
  {
    mProvisioning = new ProvisioningImp();
    if (mProvisioning.getDomainByName("example.com") == null)
    {
      mProvisioning.createDomain("example.com", new HashMap<String, Object>());
    }
    mHandler = new ZEBackupRedologHandler(
      mProvisioning,
      null,
      null,
      new ItemScanOperationFactory()
      {
        @Override
        public ItemScanOperation create(String origin, String requester, String accountId, Set<Integer> items)
        {
          mCreated.add("item " + origin + " " + accountId + " " + items);
          // Returns null; the tests check only the recorded line.
          return null;
        }
      },
      new AccountScanOperationFactory()
      {
        @Override
        public AccountScanOperation create(String origin, String requester, String accountId, boolean isDeep,
          Set<String> addresses, boolean mustNotify)
        {
          mCreated.add("account " + origin + " " + accountId);
          return null;
        }
      },
      new DeleteAccountScanOperationFactory()
      {
        @Override
        public DeleteAccountScanOperation create(String origin, String requester, int mboxId, boolean doGC,
          Set<String> addresses)
        {
          mCreated.add("delete " + origin + " " + mboxId);
          return null;
        }
      }
    );
    // Enabled for every test, so a test that needs it disabled switches it off itself.
    mHandler.setEnabled(true);
  }

  private Account createAccount(String status)
  {
    String name = "redolog-" + UUID.randomUUID() + "@example.com";
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(ProvisioningImp.A_zimbraAccountStatus, status);
    // Created with a null password; only the status attribute differs between the tests.
    return mProvisioning.createAccount(name, null, attrs);
  }

  private void handle(int opCode, long mailboxId, byte[] payload) throws Exception
  {
    File file = File.createTempFile("redo", ".log");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    // The mailbox id given here is the one the handler sees on the op, as the delete test's 42
    // shows.
    out.write(RedoableOp.serializeEntry(opCode, System.currentTimeMillis(), 1, new TransactionId(1, 1), mailboxId, payload));
    out.close();

    RandomAccessFile header = new RandomAccessFile(file, "r");
    // Two separate handles on the file: one is used up reading the op's header, the other is
    // placed where the payload begins.
    RandomAccessFile body = new RandomAccessFile(file, "r");
    try
    {
      RedoableOp op = RedoableOp.deserializeOp(new RedoLogInput(header, file.getPath()));
      // The payload is the last payload.length bytes of the file, so the seek lands on its first
      // byte; an empty payload leaves the position at the end of the file.
      body.seek(file.length() - payload.length);
      mHandler.handleRedologOp(op, new RedoLogInput(body, file.getPath()));
    }
    finally
    {
      header.close();
      body.close();
    }
  }

  private static byte[] utf(String value) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // writeUTF puts a two-byte length before the modified-UTF-8 text, the form that readUTF reads
    // back.
    new DataOutputStream(bytes).writeUTF(value);
    return bytes.toByteArray();
  }

  @Test
  public void createMailboxScansTheAccountNamedInTheOp() throws Exception
  {
    Account account = createAccount("active");
    handle(7, 12, utf(account.getId()));
    // The account id comes from the payload, and the origin passed to the factory is "Redolog".
    assertEquals("[account Redolog " + account.getId() + "]", mCreated.toString());
  }

  @Test
  public void closedAccountIsNotScanned() throws Exception
  {
    Account account = createAccount("closed");
    handle(7, 12, utf(account.getId()));
    assertEquals(0, mCreated.size());
  }

  @Test
  public void deleteMailboxScansTheDeletedMailbox() throws Exception
  {
    handle(8, 42, new byte[0]);
    // The delete scan gets the entry's mailbox id, 42; there is no payload.
    assertEquals("[delete Redolog 42]", mCreated.toString());
  }

  @Test
  public void ignoredOpsAndDisabledScannerQueueNothing() throws Exception
  {
    Account account = createAccount("active");
    // Op code 6 queues nothing while the handler is enabled. The create entry that queues a scan
    // in the first test then queues nothing once the handler is disabled.
    handle(6, 12, new byte[0]);
    mHandler.setEnabled(false);
    handle(7, 12, utf(account.getId()));
    assertEquals(0, mCreated.size());
  }
}
