/*
 * Converts a Priority to a number and writes it under the importance tag: HIGH becomes 2, MEDIUM 1
 * and LOW 0.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.openzal.zal.calendar.Priority;

public class TaskPriorityEncoder {
    private static final int TAG_IMPORTANCE = 2318;
    public void encode(AsWriter asWriter, Priority importance) throws IOException {
        asWriter.writeTagWithContent(TAG_IMPORTANCE, getValue(importance));
    }

    /**
     * A value matching no case leaves the switch and throws RuntimeException; a null argument
     * throws NullPointerException from the switch itself.
     */
    private int getValue(Priority importance) {
        switch (importance) {
            case HIGH: return 2;
            case MEDIUM: return 1;
            case LOW: return 0;
        }

        throw new RuntimeException();
    }
}
