/*
 * Protocol version values built on the library Version type, with the supported versions gathered
 * as constants, lists and sets.
 */
package com.jalretia.mobile.easfilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.lib.Version;

public class EasVersion extends Version {

    public final static EasVersion EAS_141 = new EasVersion(141);

    public final static EasVersion EAS_140 = new EasVersion(140);

    public final static EasVersion EAS_121 = new EasVersion(121);

    public final static EasVersion EAS_120 = new EasVersion(120);

    public final static EasVersion EAS_25  = new EasVersion( 25);

    /**
     * Declared after the constants it lists. Static fields initialize in order, so moving it above
     * them would store nulls.
     */
    public final static List<EasVersion> ALL_VERSIONS = Arrays.asList(
            EAS_25,
            EAS_120,
            EAS_121,
            EAS_140,
            EAS_141
    );

    public final static HashSet<EasVersion> ALL_VERSIONS_SET = new HashSet<EasVersion>(Arrays.asList(
            EAS_25,
            EAS_120,
            EAS_121,
            EAS_140,
            EAS_141
    ));

    /**
     * Holds the same five versions as ALL_VERSIONS_SET, but as a separate set object.
     */
    public final static Set<EasVersion> ENABLED_VERSIONS_SET = new HashSet<EasVersion>(Arrays.asList(
            EAS_25,
            EAS_120,
            EAS_121,
            EAS_140,
            EAS_141
    ));

    public final static List<String> ALL_VERSIONS_STRING = Arrays.asList(
            EAS_25.toString(),
            EAS_120.toString(),
            EAS_121.toString(),
            EAS_140.toString(),
            EAS_141.toString()
    );

    /**
     * Splits a three- or two-digit code into major and minor parts: 141 gives {14, 1} and 25 gives
     * {2, 5}.
     */
    public EasVersion(int i)
    {
        super(new int[] {i / 10, i % 10});
    }

    public EasVersion(String version)
    {
        super(version);
    }
}
