/*
 * Maps the integer FilterType codes 0 to 8 to constants and converts each to a look-back window in
 * days or milliseconds. fromInt uses a lookup table filled once in the static block and throws for
 * any code outside it.
 */
package com.jalretia.mobile.v2.as.parsers;

import java.util.HashMap;

/**
 * An enum for the FilterType field passed in the Sync command.
 */
public enum FilterType
{
    //----------- values ----------------------------------------------------------------------------------------------

    NoFilter(0),
    OneDay(1),
    ThreeDays(2),
    OneWeek(3),
    TwoWeeks(4),
    OneMonth(5),
    ThreeMonths(6),
    SixMonths(7),
    IncompleteTasks(8);

    private final int mValue;
    /**
     * Filled in the static block with the same numbers passed to each constructor, so
     * fromInt(x).getValue() equals x for every code 0 to 8.
     */
    private static HashMap<Integer, FilterType> FILTERTYPE_MAP =
            new HashMap<Integer, FilterType>();

    static {
        FILTERTYPE_MAP.put(0, NoFilter);
        FILTERTYPE_MAP.put(1, OneDay);
        FILTERTYPE_MAP.put(2, ThreeDays);
        FILTERTYPE_MAP.put(3, OneWeek);
        FILTERTYPE_MAP.put(4, TwoWeeks);
        FILTERTYPE_MAP.put(5, OneMonth);
        FILTERTYPE_MAP.put(6, ThreeMonths);
        FILTERTYPE_MAP.put(7, SixMonths);
        FILTERTYPE_MAP.put(8, IncompleteTasks);
    }

    //----------- methoden --------------------------------------------------------------------------------------------

    FilterType(int aValue)
    {
        mValue = aValue;
    }

    public int getValue()
    {
        return mValue;
    }

    public static FilterType fromInt(int aValue)
    {
        if (FILTERTYPE_MAP.containsKey(aValue)) {
            return FILTERTYPE_MAP.get(aValue);
        }
        throw new RuntimeException("invalid FilterType: " + aValue);
    }

    /**
     * @return the number of milliseconds a FilterType corresponds to.
     */
    public long toMilliseconds()
    {
        // The cast to long comes before multiplying: SixMonths is 186 × 86,400,000 =
        // 16,070,400,000 ms, which would overflow an int. NoFilter gives 0.
        return ((long) toDays()) * 24 * 60 * 60 * 1000;
    }

    /**
     * Counts a month as 31 days, so ThreeMonths gives 93 and SixMonths 186; IncompleteTasks
     * returns 1, as does the default branch.
     */
    public int toDays()
    {
        switch (this) {
            case NoFilter:
                return 0;
            case OneDay:
                return 1;
            case ThreeDays:
                return 3;
            case OneWeek:
                return 7;
            case TwoWeeks:
                return 14;
            case OneMonth:
                return 31;
            case ThreeMonths:
                return 93;
            case SixMonths:
                return 186;
            case IncompleteTasks:
                return 1;
            default:
                return 1;
        }
    }
}
