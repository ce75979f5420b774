/*
 * Runs CoherencyCheckMetadata.check over hand-built states of one entry and reads what the
 * CoherencyCheckExceptionReceiver gathered. Starts that go down must give one
 * CoherencyCheckFoundNotOrderedStates carrying the type and id. Repeated subjects only raise the
 * duplicate count. Reaching the receiver's error limit must end in TooManyErrors. Each state is a
 * ContainerImpl with a start date and a subject, and these are the only fields the checks see
 * here.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MetadataStateImpl;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.TooManyErrors;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The coherency check of one entry's states: out-of-order starts are recorded as errors that the
 * sort handler can fix, repeated states only counted.
 */
public class CoherencyCheckMetadataTest
{
  private static MetadataState state(long start, String subject)
  {
    // Only the start under MetadataState.START_DATE and the "subject" string are set; the
    // duplicate case varies just the subject while the starts still ascend.
    ContainerImpl container = new ContainerImpl();
    container.putLong(MetadataState.START_DATE, start);
    container.putString("subject", subject);
    return new MetadataStateImpl(container);
  }

  private static CoherencyCheckExceptionReceiver receiver()
  {
    // The default receiver: it records exceptions and uses a handler that does nothing to
    // corrupted files, with the other two arguments left null.
    return new CoherencyCheckExceptionReceiver(new DoNothingCorruptedBackupFilesHandler(), null, null);
  }

  @Test
  public void statesOutOfOrderAreRecorded() throws Exception
  {
    CoherencyCheckExceptionReceiver receiver = receiver();
    // Starts of 2000 then 1000 go down, so exactly one error is expected, carrying the type and id
    // passed to check.
    List<MetadataState> states = Arrays.asList(state(2000, "b"), state(1000, "a"));
    new CoherencyCheckMetadata(receiver).check("item", "acc/7", states);

    List<Throwable> exceptions = receiver.getExceptionList();
    assertEquals(1, exceptions.size());
    CoherencyCheckFoundNotOrderedStates notOrdered = (CoherencyCheckFoundNotOrderedStates) exceptions.get(0);
    assertEquals("item", notOrdered.getType());
    assertEquals("acc/7", notOrdered.getId());
  }

  @Test
  public void duplicatedStatesAreCountedNotRecorded() throws Exception
  {
    CoherencyCheckExceptionReceiver receiver = receiver();
    // Starts rise, so no order error. Each "a" after the first counts as a duplicate, giving 2 for
    // three a's, while "b" adds nothing.
    List<MetadataState> states = Arrays.asList(state(1000, "a"), state(2000, "a"), state(3000, "a"), state(4000, "b"));
    new CoherencyCheckMetadata(receiver).check("item", "acc/7", states);

    assertTrue(receiver.getExceptionList().isEmpty());
    assertEquals(2, receiver.getTotalDuplicatedStates());
  }

  @Test(expected = TooManyErrors.class)
  public void reachingTheLimitOfErrorsStopsTheCheck() throws Exception
  {
    // The last argument sets the error limit to 2. Two unordered checks of one error each reach
    // it, and TooManyErrors may come from the second check or from getLastException, since the
    // test expects only its type.
    CoherencyCheckExceptionReceiver receiver = new CoherencyCheckExceptionReceiver(
      new DoNothingCorruptedBackupFilesHandler(), null, null, new ScanStatistics(), 2);
    List<MetadataState> states = Arrays.asList(state(2000, "b"), state(1000, "a"));
    new CoherencyCheckMetadata(receiver).check("item", "acc/7", states);
    new CoherencyCheckMetadata(receiver).check("item", "acc/8", states);
    receiver.getLastException();
  }
}
