/*
 * Writes small requests as WBXML by hand and hands them to the command parsers, then reads
 * responses back as XML through Wbxml2Xml. context is package visible and is also what
 * RecurrenceAndVersionEncodingTest builds its encoders with. The tests cover a FolderSync key that
 * is parsed and dumped, a Ping response read back, a FolderDelete refused for lacking a ServerId,
 * and an unknown command refused by ParserFactory.
 */
package com.jalretia.mobile.v2.as;

import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.WbXmlStreamWriter;
import com.jalretia.mobile.v2.as.encoders.commons.PingEncoder;
import com.jalretia.mobile.v2.as.events.PingStartEvent;
import com.jalretia.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.FolderDeleteParser;
import com.jalretia.mobile.v2.as.parsers.FolderSyncParser;
import com.jalretia.mobile.v2.as.parsers.ParserFactory;
import com.jalretia.mobile.v2.as.xml.Wbxml2Xml;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A request written as WBXML is parsed into its command; a response is encoded as WBXML and read
 * back as XML through the tag tables.
 */
public class WbxmlRoundTripTest
{
  /**
   * Tag codes passed straight to WbXmlStreamWriter; the dump test expects FOLDER_SYNC and SYNC_KEY
   * to read back under the names FolderSync and SyncKey.
   */
  private static final int FOLDER_SYNC = 0x0716;
  private static final int FOLDER_DELETE = 0x0714;
  private static final int SYNC_KEY = 0x0712;

  /**
   * Fixed user, password, agent and device values, so only the command name and the EAS version
   * differ between callers.
   */
  static Context context(String command, EasVersion version)
  {
    return new Context("user@example.com", "password", "Apple-iPhone/1", command, "dev1", "", "",
      "iPhone", version, "", null, null);
  }

  /**
   * Writes the header, opens the command element, adds one child with a text value and writes a
   * single end tag, enough for a parser to read one field.
   */
  private static byte[] request(int command, int tag, String value) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    writer.writeHeader();
    writer.writeTagWithContent(command);
    writer.writeTagWithContent(tag, value);
    writer.writeEndTag();
    return out.toByteArray();
  }

  @Test
  public void folderSyncRequestIsParsedAndDumped() throws Exception
  {
    byte[] wbxml = request(FOLDER_SYNC, SYNC_KEY, "0");

    FolderSyncCommand command = (FolderSyncCommand) FolderSyncParser.sInstance.parse(
      context("FolderSync", EasVersion.EAS_141), new ByteArrayInputStream(wbxml));
    // The test relies on Optional comparing by its wrapped value, so a parsed key of "0" equals a
    // new Optional of "0".
    assertEquals(new Optional<String>("0"), command.getSyncKey());

    String xml = new Wbxml2Xml().toXml(wbxml);
    assertTrue(xml, xml.contains("FolderHierarchy"));
    assertTrue(xml, xml.contains("FolderSync"));
    assertTrue(xml, xml.contains("SyncKey>0<"));
  }

  @Test
  public void pingResponseIsReadBack() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    PingEncoder encoder = new PingEncoder();
    new PingStartEvent().encode(writer, encoder);
    // The test expects StatusType.Changes to be written as Status 2 and folder "257" to appear in
    // a Folder element.
    new PingStatusEvent(Arrays.asList("2", "257"), PingStatusEvent.StatusType.Changes).encode(writer, encoder);

    String xml = new Wbxml2Xml().toXml(out.toByteArray());
    assertTrue(xml, xml.contains("Ping"));
    assertTrue(xml, xml.contains("Status>2<"));
    assertTrue(xml, xml.contains("Folder>257<"));
  }

  @Test
  public void folderDeleteWithoutServerIdFails() throws Exception
  {
    // A FolderDelete carrying only a SyncKey and no ServerId; the parser must throw
    // CommandParsingFailed, and fail() is reached only if it accepts the request.
    byte[] wbxml = request(FOLDER_DELETE, SYNC_KEY, "3");
    try
    {
      FolderDeleteParser.sInstance.parse(context("FolderDelete", EasVersion.EAS_141), new ByteArrayInputStream(wbxml));
      fail();
    }
    catch( CommandParsingFailed expected )
    {
    }
  }

  @Test(expected = UnsupportedOperationException.class)
  public void unknownCommandHasNoParser()
  {
    // All four dependencies are null, and the test expects the unknown name "Teleport" to raise
    // UnsupportedOperationException rather than any error from a null dependency.
    new ParserFactory(null, null, null, null).create(context("Teleport", EasVersion.EAS_141));
  }
}
