/*
 * Sums wall-clock milliseconds over one or more start/stop pairs and prints the total as minutes,
 * seconds and milliseconds. A start time of 0 means "not running". stopChrono adds the span only
 * when the chronometer was started, otherwise it zeroes the total. It then clears the start time,
 * so a second stop without a new start also resets the total.
 */
package com.jalretia.utils.benchmark;

import java.util.concurrent.TimeUnit;

class Chronometer {

  private long mTimeLapse;
  private long mStartRecordTime;
  private long mStopRecordTime;

  void restartChrono() {
    mTimeLapse = 0;
    startChrono();
  }

  void startChrono() {
    mStartRecordTime = System.currentTimeMillis();
  }

  void stopChrono() {
    mStopRecordTime = System.currentTimeMillis();
    if (mStartRecordTime != 0) {
      mTimeLapse += mStopRecordTime - mStartRecordTime;
    } else {
      System.out.println("Error on clocking time: stop chrono but never started. Chrono reset.");
      mTimeLapse = 0;
    }
    mStartRecordTime = 0;
  }

  void printTimeLapse() {
    long minutes = TimeUnit.MILLISECONDS.toMinutes(mTimeLapse);
    long seconds = TimeUnit.MILLISECONDS.toSeconds(mTimeLapse) - minutes * 60;

    long milliseconds = mTimeLapse - (minutes * 60 + seconds) * 1000;
    String timeLapse;

    timeLapse = milliseconds + " time passed(min:sec:msec).";
    if (milliseconds < 10)
      timeLapse = "00" + timeLapse;
    else if (milliseconds < 100)
      timeLapse = "0" + timeLapse;
    timeLapse = seconds + ":" + timeLapse;
    if (seconds < 10)
      timeLapse = "0" + timeLapse;
    timeLapse = minutes + ":" + timeLapse;
    if (minutes < 10)
      timeLapse = "0" + timeLapse;

    System.out.println(timeLapse);
  }

}
