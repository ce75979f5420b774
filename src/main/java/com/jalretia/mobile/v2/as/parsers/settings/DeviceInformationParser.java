/*
 * Reads the device information element from an ASWbxmlParser token stream into a
 * DeviceInformation. parse loops over tags and stores each recognised value in a local. It builds
 * the result, wrapping every local in Optional, either at the end marker or when the stream runs
 * out. Tags are compared at full width, not masked, so the constants carry their high bits. The
 * instance keeps no state between calls.
 */
package com.jalretia.mobile.v2.as.parsers.settings;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class DeviceInformationParser {

      /**
       * Full token values: a token matches only if all its bits equal one of these, unlike the
       * masked comparisons in the template and out-of-office message parsers.
       */
      public static final int MODEL = 0x1217;

      public static final int IMEI = 0x1218;

      public static final int FRIENDLY_NAME = 0x1219;

      public static final int OS = 0x121A;

      public static final int OS_LANGUAGES = 0x121B;

      public static final int PHONE_NUMBER = 0x121C;

      public static final int USER_AGENT = 0x1220;

      public static final int ENABLE_OUTBOUND_SMS = 0x1221;

      public static final int MOBILE_OPERATOR = 0x1222;

      public DeviceInformationParser() {
      }

      public DeviceInformation parse(final ASWbxmlParser aParser) throws IOException {
            String model = null;
            String imei = null;
            String friendlyName = null;
            String os = null;
            String osLanguage = null;
            String phoneNumber = null;
            String userAgent = null;
            // Boxed Boolean, so a missing tag stays null and is not confused with false.
            Boolean enableOutboundSms = null;
            String mobileOperator = null;

            while (aParser.hasNext()) {
                  final int tag = aParser.next();
                  // end of the enclosing element
                  if (tag == 1) {
                        // Consumes one more token past the end marker before returning; the
                        // fall-through return below does not, so the stream is left at a different
                        // position by the two exits.
                        aParser.next();
                        return new DeviceInformation(
                              new Optional<>(model),
                              new Optional<>(imei),
                              new Optional<>(friendlyName),
                              new Optional<>(os),
                              new Optional<>(osLanguage),
                              new Optional<>(phoneNumber),
                              new Optional<>(userAgent),
                              new Optional<>(enableOutboundSms),
                              new Optional<>(mobileOperator));
                  } else {
                        // Values are read only when the tag has content; an empty tag leaves its
                        // local null, the same as a tag never seen.
                        if (aParser.hasContent()) {
                              // Repeated tags overwrite the earlier value; tags with no case are
                              // ignored without a read.
                              switch (tag) {
                                    case MODEL:
                                          model = aParser.readString();
                                          break;
                                    case IMEI:
                                          imei = aParser.readString();
                                          break;
                                    case FRIENDLY_NAME:
                                          friendlyName = aParser.readString();
                                          break;
                                    case OS:
                                          os = aParser.readString();
                                          break;
                                    case OS_LANGUAGES:
                                          osLanguage = aParser.readString();
                                          break;
                                    case PHONE_NUMBER:
                                          phoneNumber = aParser.readString();
                                          break;
                                    case USER_AGENT:
                                          userAgent = aParser.readString();
                                          break;
                                    case ENABLE_OUTBOUND_SMS:
                                          // Any integer other than 1, e.g. 0 or 2, yields false.
                                          enableOutboundSms = aParser.readInt() == 1;
                                          break;
                                    case MOBILE_OPERATOR:
                                          mobileOperator = aParser.readString();
                                          break;
                              }
                        }
                  }
            }

            // The stream ended without an end marker, so the partly filled locals are returned.
            return new DeviceInformation(
                  new Optional<>(model),
                  new Optional<>(imei),
                  new Optional<>(friendlyName),
                  new Optional<>(os),
                  new Optional<>(osLanguage),
                  new Optional<>(phoneNumber),
                  new Optional<>(userAgent),
                  new Optional<>(enableOutboundSms),
                  new Optional<>(mobileOperator));
      }
}
