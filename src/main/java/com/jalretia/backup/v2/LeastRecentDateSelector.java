/*
 * Date selector that treats the first state in the list as the least recent one, so its result
 * depends on the list's order.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LeastRecentDateSelector implements DateSelector {

    @Override
    public boolean hasState(@NotNull List<MetadataState> metadataStateList) {
        return metadataStateList.size() >= 1;
    }

    @Override
    public List<MetadataState> getStates(@NotNull List<MetadataState> metadataStateList) throws UnableToFindStateInDateError {
        // An empty list raises UnableToFindStateInDateError, the same case in which hasState
        // returns false.
        if (metadataStateList.size() >= 1) {
            return Collections.singletonList(metadataStateList.get(0));
        } else {
            throw new UnableToFindStateInDateError("Least recent", "none");
        }
    }
}
