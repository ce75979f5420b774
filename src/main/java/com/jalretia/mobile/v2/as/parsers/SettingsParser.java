/*
 * Parses a Settings request into a SettingsCommand holding up to five sections. After the header,
 * each top-level section tag is handed to a parser that reads that section's children up to its
 * END. Oof, DeviceInformation and DevicePassword have their own parsers, while UserInformation and
 * RightsManagementInformation go through parseGet. Sections never seen stay null, and the five
 * values are each wrapped in an Optional in a fixed order. If a section repeats, its last parse
 * wins.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.SettingsCommand;
import com.jalretia.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.mobile.v2.as.parsers.settings.DeviceInformationParser;
import com.jalretia.mobile.v2.as.parsers.settings.OofData;
import com.jalretia.mobile.v2.as.parsers.settings.OofParser;

import java.io.IOException;
import java.io.InputStream;

public class SettingsParser implements Parser {

  /**
   * Shared instance; all parse state lives in locals, and a fresh sub-parser is created for each
   * section.
   */
  public static final Parser sInstance = new SettingsParser();
  private static final int GET = 0x1207;
  private static final int OOF = 0x1209;
  private static final int DEVICE_INFORMATION = 0x1216;
  private static final int DEVICE_PASSWORD = 0x1214;
  private static final int USER_INFORMATION = 0x121D;
  private static final int RIGHTS_MANAGEMENTS_INFORMATION = 0x122B;

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {
    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);
    asWbxmlParser.readHeader();
    OofData oof = null;
    DeviceInformation deviceInformation = null;
    String devicePassword = null;
    // Boxed Booleans let null mean the section was absent, which differs from a section that is
    // present but has no Get child.
    Boolean userInformation = null;
    Boolean rightsManagementInformation = null;

    while (asWbxmlParser.hasNext()) {
      int nextId = asWbxmlParser.next();
      if (nextId == ASWbxmlParser.END) {
        break;
      }
      switch (nextId) {
        case OOF:
          OofParser oofParser = new OofParser();
          oof = oofParser.parse(asWbxmlParser);
          break;

        case DEVICE_INFORMATION:
          DeviceInformationParser deviceInformationParser = new DeviceInformationParser();
          deviceInformation = deviceInformationParser.parse(asWbxmlParser);
          break;

        case DEVICE_PASSWORD:
          DevicePasswordParser devicePasswordParser = new DevicePasswordParser();

          devicePassword = devicePasswordParser.parse(asWbxmlParser);

          break;

        case USER_INFORMATION:
          userInformation = parseGet(asWbxmlParser);
          break;

        case RIGHTS_MANAGEMENTS_INFORMATION:
          rightsManagementInformation = parseGet(asWbxmlParser);
          break;
        default:
          break;
      }
    }

    return new SettingsCommand(new Optional<>(oof),
        new Optional<>(deviceInformation), new Optional<>(devicePassword),
        new Optional<>(userInformation), new Optional<>(rightsManagementInformation));
  }

  /**
   * Consumes tags up to the section's END and reports whether a Get tag appeared among them; other
   * tags are ignored. Example: children Get then END give true, and an empty section gives false.
   */
  private boolean parseGet(ASWbxmlParser asWbxmlParser) throws IOException {
    boolean get = false;
    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();
      if (tag == ASWbxmlParser.END) break;
      if (tag == GET) get = true;
    }
    return get;
  }
}
