/*
 * Writes a native body type as one TAG_NATIVE_BODY_TYPE element with content, with no enclosing
 * element.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.NativeBodyTypeEncoder;

import java.io.IOException;

public class NativeBodyTypeEncoder120 implements NativeBodyTypeEncoder {

    private static final int TAG_NATIVE_BODY_TYPE = 4374;

    @Override
    public void encode(AsWriter writer, int nativeBodyType) throws IOException {
        writer.writeTagWithContent(TAG_NATIVE_BODY_TYPE, nativeBodyType);
    }
}
