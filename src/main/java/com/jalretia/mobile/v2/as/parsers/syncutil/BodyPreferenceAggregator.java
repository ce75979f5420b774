/*
 * Wraps the list of body preferences and answers lookups by type. Both lookups scan the list and
 * return the first match. When nothing matches, they build a fresh preference with no-argument
 * Optionals instead of returning null.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BodyPreferenceAggregator
{
    private final List<BodyPreference> mBodyPreferenceList;

    @JsonCreator
    public BodyPreferenceAggregator(@JsonProperty("bodyPreferenceList") List<BodyPreference> bodyPreferenceList)
    {
        mBodyPreferenceList = bodyPreferenceList;
    }

    public List<BodyPreference> getBodyPreferenceList()
    {
        return mBodyPreferenceList;
    }

    /**
     * The fallback keeps the requested type, so callers always get a preference for the type they
     * asked about.
     */
    public BodyPreference getByType(BodyPreferenceType type)
    {
        for (BodyPreference bodyPreference : mBodyPreferenceList)
        {
            if (bodyPreference.getType().equals(type))
                return bodyPreference;
        }

        return new BodyPreference(type, new Optional<Integer>(), new Optional<Integer>(), new Optional<Boolean>());
    }

    /**
     * Types are tried in argument order, not list order. With types A then B requested and a list
     * holding B before A, A's entry wins. If nothing matches, or no types are passed, the result
     * is a PlainText fallback.
     */
    @NotNull
    public BodyPreference getBestBodyPreference(BodyPreferenceType ... types)
    {
        for (BodyPreferenceType type : types)
        {
            for (BodyPreference bodyPreference : mBodyPreferenceList)
            {
                if (bodyPreference.getType().equals(type))
                {
                    return bodyPreference;
                }
            }
        }

        return new BodyPreference(BodyPreferenceType.PlainText, new Optional<Integer>(), new Optional<Integer>(), new Optional<Boolean>());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BodyPreferenceAggregator that = (BodyPreferenceAggregator) o;

        if (!mBodyPreferenceList.equals(that.mBodyPreferenceList)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mBodyPreferenceList.hashCode();
    }
}
