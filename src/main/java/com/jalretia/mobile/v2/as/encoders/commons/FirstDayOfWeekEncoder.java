/*
 * Contract for writing a first-day-of-week value, given as an int, to an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface FirstDayOfWeekEncoder {

    void encode(AsWriter writer, int dayOfWeek) throws IOException;
}
