/*
 * Checks a WBXML stream against one protocol version's tag map. The maps are built once, in a
 * static block, and shared by all instances. Each validate call points the instance's parser at
 * the stream, reads the header, then walks every token and throws on the first tag the map
 * rejects. The stream is closed whether the check passes or throws.
 */
package com.jalretia.mobile.v2.as.encoders.validator;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.xml.StrTags;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads from a stream of a wbxml document and checks if there are some invalid
 * tags for a certain version of the protocol (specified by parameter)
 *
 * The tag maps per version are kept in the sEasVersionMap variable below.
 */
public class EasTagVersionValidator {

    /**
     * Filled once in the static block below and only read afterwards. Lookups never modify a
     * TagMap.
     */
    private static final Map<EasVersion, TagMap> sEasVersionMap =
            new HashMap<EasVersion, TagMap>();

    /**
     * One parser per validator instance, re-pointed at a new stream by each validate call.
     */
    private final ASWbxmlParser mParser = new ASWbxmlParser();

    static{
        sEasVersionMap.put(EasVersion.EAS_141, Eas141TagMapProvider.createTagMap());
        sEasVersionMap.put(EasVersion.EAS_140, Eas140TagMapProvider.createTagMap());
        sEasVersionMap.put(EasVersion.EAS_121, Eas121TagMapProvider.createTagMap());
        sEasVersionMap.put(EasVersion.EAS_120, Eas120TagMapProvider.createTagMap());
        sEasVersionMap.put(EasVersion.EAS_25, Eas25TagMapProvider.createTagMap());
    }

    @Inject
    public EasTagVersionValidator(){
    }

    public void validate(InputStream inputStream, EasVersion easVersion) throws IOException {
        try {
            // setInput must come before checkTags, which reads the header from this parser.
            mParser.setInput(inputStream);
            checkTags(easVersion);
        }
        finally {
            // Runs after success or after any exception from parsing or validation, so the caller
            // never has to close the stream.
            inputStream.close();
        }
    }

    private void checkTags(EasVersion easVersion) throws IOException {
        mParser.readHeader();

        // A version with no entry in the map is rejected before any tag is read.
        TagMap tagMap = sEasVersionMap.get(easVersion);
        if (tagMap == null) {
            throw new RuntimeException();
        }
        while (mParser.hasNext()) {
            // Keeps only the low six bits, the tag identity. In WBXML, 0x40 and 0x80 flag content
            // and attributes, so the same tag can arrive with different high bits.
            int tag = mParser.next() & 0x3F;
            int namespace = mParser.getNamespace();
            // Tag 1 falls below the accepted range that starts at 5, so without this skip every
            // such token would fail the check.
            if (tag == 1){
                continue;
            }
            // Throws on the first rejected tag rather than collecting them all.
            if (!tagMap.isValid(namespace, tag)){
                // The combined hex value places the namespace in the high byte, so namespace 2
                // with tag 0x0B prints as 0x20B.
                throw new RuntimeException("Tag: 0x"
                        + Integer.toHexString(tag)
                        .toUpperCase() + " not found for namespace: "
                        + mParser.getNamespace() + " (0x"
                        + Integer.toHexString((mParser.getNamespace()<<8)|tag).toUpperCase()
                        +", " + StrTags.strTag(tag, mParser.getNamespace())
                        + ") in version "+ easVersion.toString());
            }
        }
        ZELog.mobile.debug("Tags are valid");
    }
}
