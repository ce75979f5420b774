/*
 * Selects metadata states: hasState tests a state list, and getStates returns the chosen states or
 * throws UnableToFindStateInDateError.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DateSelector
{
    boolean hasState(@NotNull List<MetadataState> value);

    List<MetadataState> getStates(@NotNull List<MetadataState> value) throws UnableToFindStateInDateError;
}
