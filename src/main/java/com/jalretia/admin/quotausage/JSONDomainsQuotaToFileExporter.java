/*
 * Gathers per-domain usage from repeated addQuotaUsage calls into one flat JSON array, which write
 * sends to the stream as UTF-8 bytes. Each element is a domain's DomainData.toJSON result plus a
 * "date" in dd/MM/yyyy and a "name" holding the domain key. Two calls covering three domains each
 * give six elements. write does not flush or close the stream.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class JSONDomainsQuotaToFileExporter implements QuotaToFileExporter {
	private final OutputStream mOutputStream;
	private final SimpleDateFormat mDateFormat;
	private final JSONArray mJSONArrayResult;

	public JSONDomainsQuotaToFileExporter(OutputStream outputStream) {
		mOutputStream = outputStream;
		mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		mJSONArrayResult = new JSONArray();
	}

	@Override
	public void addQuotaUsage(Date date, QuotaUsageData quotaUsage,
			boolean headersAlreadyPrinted) throws IOException {
		// headersAlreadyPrinted is ignored here. The element order within one call follows the
		// map's key iteration.
		Map<String, DomainData> quotaDomainsUsage = quotaUsage.domainData;

		for (String domainName : quotaDomainsUsage.keySet()) {
			JSONObject jsonDomainsUsage = quotaDomainsUsage.get(domainName)
					.toJSON();
			// The put result is kept and used as the element, so "date" and then "name" are added
			// to the object produced by toJSON.
			jsonDomainsUsage = addDateIntoJSONObject(date, jsonDomainsUsage);
			jsonDomainsUsage.put("name", domainName);
			mJSONArrayResult.add(jsonDomainsUsage);
		}
	}

	@Override
	public void write() throws IOException {
		// Each call writes the whole accumulated array again, so calling it twice puts two copies
		// on the stream.
		mOutputStream.write(mJSONArrayResult.toString().getBytes("UTF-8"));
	}

	private JSONObject addDateIntoJSONObject(Date date, JSONObject jsonObject) {
		return jsonObject.put("date", mDateFormat.format(date));
	}

	/**
	 * Compares the date format, the collected array and the stream by their own equals methods.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		JSONDomainsQuotaToFileExporter that = (JSONDomainsQuotaToFileExporter) o;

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

	/**
	 * Built from the same three fields as equals. Its value changes as addQuotaUsage adds
	 * elements.
	 */
	@Override
	public int hashCode() {
		int result = mOutputStream != null ? mOutputStream.hashCode() : 0;
		result = 31 * result + (mDateFormat != null ? mDateFormat.hashCode() : 0);
		result = 31 * result + (mJSONArrayResult != null ? mJSONArrayResult.hashCode() : 0);
		return result;
	}
}
