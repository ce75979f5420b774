/*
 * Holds the result of an admin log search: the matching actions, how many logs and files were
 * read, and whether every log was read. It also keeps sets of servers that could not be reached or
 * had no logs. Each constructor ends in the four-argument one, so both server sets are always
 * empty, non-null HashSets.
 */
package com.jalretia.admin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterLogResult
{
	public  List<ZxAdminAction> adminActionList;
	public  int                 logsRead       = 0;
	public  int                 filesRead      = 0;
	public  boolean             allLogsRead    = true;
	public  Set<String>         unreachableServers;
	public  Set<String>         emptyServers;

	/**
	 * Empty list, zero counts and allLogsRead true: a search that read everything and found
	 * nothing.
	 */
	public FilterLogResult() { this(new ArrayList<ZxAdminAction>()); }

	public FilterLogResult(List<ZxAdminAction> newList) {
		this(newList, 0, 0, true);
	}

	/**
	 * The list is stored as given, not copied, so later changes to it show up in this result.
	 */
	public FilterLogResult(List<ZxAdminAction> newList, int newLogsRead, int newFilesRead, boolean newAllLogsRead) {
		adminActionList = newList;
		logsRead        = newLogsRead;
		filesRead       = newFilesRead;
		allLogsRead     = newAllLogsRead;

		this.unreachableServers = new HashSet<>();
		this.emptyServers = new HashSet<>();
	}
}
