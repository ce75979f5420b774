/*
 * Action that can be handed the list of item ids whose changes it reports.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.List;

public interface ReportCollectionChangesAction extends Action {
	void changesToReport(List<ItemId> itemIdList);
}
