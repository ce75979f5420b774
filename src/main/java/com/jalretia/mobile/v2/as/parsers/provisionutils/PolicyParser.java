/*
 * Reads a policy from an ASWbxmlParser in two stages: parseMany scans sibling tags for the first
 * policy element, and parse reads that element's children into a Policy. The policy type must
 * match one of two known strings, and an unknown type aborts with CommandParsingFailed. The status
 * code is mapped through PolicyStatusRequest.fromCode.
 */
package com.jalretia.mobile.v2.as.parsers.provisionutils;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class PolicyParser {
    private static final int TAG_POLICYTYPE = 0xE08;
    private static final int TAG_POLICYKEY = 0xE09;
    private static final int TAG_DATA = 0xE0A;
    private static final int TAG_STATUS = 0xE0B;
    private static final int TAG_EASPROVISIONDOC = 0xE0D;
    private static final int TAG_POLICY = 0xE07;

    private static final String MS_WAP_PROVISIONING_XML = "MS-WAP-Provisioning-XML";
    private static final String MS_EAS_PROVISIONING_WBXML = "MS-EAS-Provisioning-WBXML";

    /**
     * Returns as soon as the first policy element is parsed, so any later policies are left
     * unread. Reaching the end tag or the end of input without finding one throws
     * CommandParsingFailed.
     */
    public Policy parseMany(final ASWbxmlParser parser) throws IOException {
        while (parser.hasNext()) {
            final int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }

            if (tag == TAG_POLICY) {
                return parse(parser);
            }
        }

        throw new CommandParsingFailed();
    }

    private Policy parse(final ASWbxmlParser parser) throws IOException {
        Optional<ProvisionType> type = new Optional<>();
        Optional<String> key = new Optional<>();
        Optional<PolicyStatusRequest> status = new Optional<>();

        while (parser.hasNext()) {
            int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }
            switch (tag) {
                case TAG_POLICYTYPE: {
                    // These comparisons use the same strings that ProvisionType.toString returns
                    // for each constant.
                    final String typeString = parser.readString();
                    if (MS_WAP_PROVISIONING_XML.equals(typeString)) {
                        type = new Optional<>(ProvisionType.MSWAPProvisioningXML);
                    } else if (MS_EAS_PROVISIONING_WBXML.equals(typeString)) {
                        type = new Optional<>(ProvisionType.MSEASProvisioningWBXML);
                    } else {
                        throw new CommandParsingFailed();
                    }
                    break;
                }
                case TAG_POLICYKEY:
                    // A key element without content leaves the key empty, and nothing is read for
                    // it.
                    if (parser.hasContent()) {
                        key = new Optional<>(parser.readString());
                    }
                    break;
                case TAG_STATUS:
                    // A code other than 1 to 4 makes fromCode throw a RuntimeException, which ends
                    // parsing of the policy.
                    status = new Optional<>(PolicyStatusRequest.fromCode(parser.readInt()));
                    break;
            }
        }

        return new Policy(type, key, status);
    }
}
