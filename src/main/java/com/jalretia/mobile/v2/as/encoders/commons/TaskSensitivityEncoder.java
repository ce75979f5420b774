/*
 * Converts a Sensitivity to a number from 0 to 3 and writes it under the sensitivity tag: PUBLIC
 * 0, PERSONAL 1, PRIVATE 2, CONFIDENTIAL 3.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.openzal.zal.calendar.Sensitivity;

public class TaskSensitivityEncoder {
    private static final int TAG_SENSITIVITY = 2333;
    public void encode(AsWriter asWriter, Sensitivity sensitivity) throws IOException {
        asWriter.writeTagWithContent(TAG_SENSITIVITY, getValue(sensitivity));
    }

    /**
     * A value matching no case leaves the switch and throws RuntimeException; a null argument
     * throws NullPointerException from the switch.
     */
    private char getValue(Sensitivity sensitivity) {
        switch (sensitivity) {
            case PUBLIC: return 0;
            case PERSONAL: return 1;
            case PRIVATE: return 2;
            case CONFIDENTIAL: return 3;
        }

        throw new RuntimeException();
    }
}
