/*
 * Gathers every user's usage from repeated addQuotaUsage calls into one flat JSON array, which
 * write sends to the stream as UTF-8 bytes. Each element is a UserQuotaUsage.toJSON result with a
 * "date" in dd/MM/yyyy added. Two calls with five users each give ten elements in call order, then
 * list order.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class JSONUsersQuotaToFileExporter implements QuotaToFileExporter {
	private final OutputStream mOutputStream;
	private final SimpleDateFormat mDateFormat;
	private final JSONArray mJSONArrayResult;

	public JSONUsersQuotaToFileExporter(OutputStream outputStream) {
		mOutputStream = outputStream;
		mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		mJSONArrayResult = new JSONArray();
	}

	@Override
	public void addQuotaUsage(Date date, QuotaUsageData quotaUsage,
			boolean headersAlreadyPrinted) throws IOException {
		// headersAlreadyPrinted is ignored. Each user in the list becomes one element, duplicates
		// included.
		List<UserQuotaUsage> quotaUsersUsage = quotaUsage.quotaUsageList;

		for (UserQuotaUsage usage : quotaUsersUsage) {
			JSONObject dataLineWithDate = addDateIntoJSONObject(date,
					usage.toJSON());
			mJSONArrayResult.add(dataLineWithDate);
		}
	}

	@Override
	public void write() throws IOException {
		mOutputStream.write(mJSONArrayResult.toString().getBytes("UTF-8"));
	}

	/**
	 * Returns what put returns; that result is the object added to the array.
	 */
	private JSONObject addDateIntoJSONObject(Date date, JSONObject jsonObject) {
		return jsonObject.put("date", mDateFormat.format(date));
	}

	/**
	 * Uses the date format, the collected array and the stream's own equals, so two instances are
	 * equal only with equal collected data.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		JSONUsersQuotaToFileExporter that = (JSONUsersQuotaToFileExporter) o;

		if (mDateFormat != null ? !mDateFormat.equals(that.mDateFormat)
				: that.mDateFormat != null)
			return false;
		if (mJSONArrayResult != null ? !mJSONArrayResult
				.equals(that.mJSONArrayResult) : that.mJSONArrayResult != null)
			return false;
		if (mOutputStream != null ? !mOutputStream.equals(that.mOutputStream)
				: that.mOutputStream != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mOutputStream != null ? mOutputStream.hashCode() : 0;
		result = 31 * result + (mDateFormat != null ? mDateFormat.hashCode() : 0);
		result = 31 * result + (mJSONArrayResult != null ? mJSONArrayResult.hashCode() : 0);
		return result;
	}
}
