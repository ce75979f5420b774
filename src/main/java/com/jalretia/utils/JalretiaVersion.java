/*
 * Wraps the library Version as a major.minor.micro triple and keeps the running one in current;
 * canUpdate accepts a version only when isCompatible passes on its major and minor and its micro
 * exceeds current's micro.
 */
package com.jalretia.utils;

import org.openzal.zal.lib.Version;

public class JalretiaVersion extends Version
{
    public JalretiaVersion(int aMajor, int aMinor, int aMicro)
    {
        super(new int[]{aMajor, aMinor, aMicro});
    }

    public JalretiaVersion(String aVersion) throws NumberFormatException
    {
        super(aVersion);
    }

    public static JalretiaVersion current = new JalretiaVersion("2.4.13");

    public boolean canUpdate(JalretiaVersion availableVersion)
    {
        return isCompatible(availableVersion) && current.getMicro() < availableVersion.getMicro();
    }

    public boolean isCompatible(JalretiaVersion version)
    {
        return is(version.getMajor(), version.getMinor());
    }
}
