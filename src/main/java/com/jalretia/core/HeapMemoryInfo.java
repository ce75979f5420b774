/*
 * Computes, at construction, the machine's total memory from /proc/meminfo and the Java heap
 * setting from local config, both in megabytes, plus the heap as a whole percent of the total. On
 * version 7 or later, the heap size is read and the percent is derived from it. On earlier
 * versions, the percent is read and the size is derived from it. The getters only return the
 * stored values. A failed read or parse propagates out of the constructor.
 */
package com.jalretia.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.lib.ZimbraVersion;

public class HeapMemoryInfo {

	private long heapSize;
	private int heapMemoryPercent;
	private long totalMemory;

	public HeapMemoryInfo() throws NumberFormatException, IOException, ParseException {
		compute();
	}

	private void compute() throws NumberFormatException, IOException, ParseException {
		totalMemory = getTotalMemorySize();
		if (ZimbraVersion.current.isAtLeast(7)) {
			heapSize = getHeapSizeFromLocalConfig();
			// Integer division truncates: a heap of 4096 with a total of 15936 gives 409600 /
			// 15936 = 25.
			heapMemoryPercent = (int)(heapSize * 100 / totalMemory);
		}
		else {
			heapMemoryPercent = getHeapSizePercentFromLocalConfig();
			// Example: 30 percent of 15936 gives 478080 / 100 = 4780.
			heapSize = totalMemory * heapMemoryPercent / 100;
		}
	}

	/**
	 * Each reader checks the same version condition as compute, so only the branch that calls it
	 * can reach its return.
	 */
	private long getHeapSizeFromLocalConfig() throws NumberFormatException {
		if (ZimbraVersion.current.isAtLeast(7))
			return Long.valueOf(LocalConfig.get("mailboxd_java_heap_size"));
		throw new UnsupportedOperationException();
	}

	private int getHeapSizePercentFromLocalConfig() throws NumberFormatException {
		if (!ZimbraVersion.current.isAtLeast(7))
			return LocalConfig.getInt("mailboxd_java_heap_memory_percent");
		throw new UnsupportedOperationException();
	}

	private long getTotalMemorySize() throws IOException, ParseException {
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(new File("/proc/meminfo"));
			br = new BufferedReader(new InputStreamReader(fis));
			String line;
			while((line = br.readLine()) != null && !line.startsWith("MemTotal:"));
			if (line == null)
				throw new ParseException("Unable to read memory info from /proc/meminfo", 0);
			// Splits on runs of spaces, so "MemTotal:       16318480 kB" yields three parts, and
			// 16318480 kB becomes 15936 MB below.
			String []parts = line.split(" ++");
			if (parts.length != 3)
				throw new ParseException("Unable to read memory info from /proc/meminfo", 0);
			long size = Long.valueOf(parts[1]);
			// Only the unit's first letter is compared, ignoring case: k is divided by 1024 and g
			// multiplied, giving megabytes; any other unit leaves the number as read.
			String unit = parts[2].charAt(0) + "";

			if (unit.equalsIgnoreCase("k"))
				size = size / 1024;
			if (unit.equalsIgnoreCase("m"));
			if (unit.equalsIgnoreCase("g"))
				size = size * 1024;
			return size;
		}
		finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(br);
		}
	}

	public boolean isHeapLessThan20PercentOfTotalMemory() {
		return heapMemoryPercent < 20;
	}

	public long getHeapSizeInMegabytes() {
		return heapSize;
	}

	public long getTotalMemoryInMegabytes() {
		return totalMemory;
	}

	public long getHeapMemoryPercent() {
		return heapMemoryPercent;
	}

	public String getHeapMemoryVariableName() {
		if (ZimbraVersion.current.isAtLeast(7))
			return "mailboxd_java_heap_size";
		return "mailboxd_java_heap_memory_percent";
	}

	public boolean isHeapLessThanCustomPercentOfTotalMemory(int minHeapSize) {
		return heapMemoryPercent < minHeapSize;
	}
}
