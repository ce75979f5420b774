/*
 * Rate-limits reports per clock hour across threads, and queues each accepted report as an
 * activity built by the factory.
 */
package com.jalretia.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.report.RavenReportActivityFactory;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.report.Report;

import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

@Singleton
public class ReportManager {

	private static final int MAX_REPORT_FOR_HOUR = 200;

	private final ReentrantLock mLock;
	private final ActivityManager mActivityManager;
	private final RavenReportActivityFactory mRavenReportActivityFactory;
	private       int             mLastHourReport;
	private       int             mLastDayReport;
	private       int             mReportCounter;

	@Inject
	public ReportManager(ActivityManager activityManager, RavenReportActivityFactory ravenReportActivityFactory) {
		mActivityManager = activityManager;
		mRavenReportActivityFactory = ravenReportActivityFactory;
		mLock = new ReentrantLock();
	}

	public boolean doReport(Report report) {
		int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int currentDay  = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// The lock covers only the counter; the activity is queued after release. Fields start at
		// 0 and day of year is never 0, so the first call always resets.
		mLock.lock();
		try {
			if(currentHour != mLastHourReport || currentDay != mLastDayReport) {
				mReportCounter = 1;
				mLastHourReport = currentHour;
				mLastDayReport = currentDay;
			}
			else {
				// The check runs before the increment, so counts 1 through 201 pass and the 202nd
				// report in the same hour returns false.
				if(mReportCounter > MAX_REPORT_FOR_HOUR) {
					return false;
				}
				mReportCounter++;
			}
		}
		finally {
			mLock.unlock();
		}
		mActivityManager.addActivity(mRavenReportActivityFactory.create(report));
		return true;
	}
}
