/*
 * Defines the set of right names treated as user-level grants, each listed plain and with a
 * leading "-", and filters collections of ACE strings against it. Both filters parse each string
 * with ZxZimbraACE and keep a subset in a new HashSet. They then clear the caller's collection and
 * refill it, so duplicates collapse and list order is lost.
 */
package com.jalretia.admin;

import com.jalretia.lib.Error.ZxError;

import java.util.Collection;
import java.util.HashSet;

import org.openzal.zal.RightConstants;

public class ZxUserACEs
{
    private static final Collection<String> userRights;
    static
    {
        userRights = new HashSet<String>();
        userRights.add("invite");
        userRights.add("viewFreeBusy");
        userRights.add(RightConstants.RT_loginAs);
        userRights.add(RightConstants.RT_sendAs);
        userRights.add("sendOnBehalfOf");
        userRights.add("sendAsDistList");
        userRights.add("sendOnBehalfOfDistList");
        userRights.add("sendToDistList");
        userRights.add("viewDistList");
        userRights.add("createDistList");
        userRights.add("ownDistList");
        userRights.add("-invite");
        userRights.add("-viewFreeBusy");
        userRights.add("-" + RightConstants.RT_loginAs);
        userRights.add("-" + RightConstants.RT_sendAs);
        userRights.add("-sendOnBehalfOf");
        userRights.add("-sendAsDistList");
        userRights.add("-sendOnBehalfOfDistList");
        userRights.add("-sendToDistList");
        userRights.add("-viewDistList");
        userRights.add("-createDistList");
        userRights.add("-ownDistList");
    }
    /**
     * Exact, case-sensitive lookup.
     */
    public static boolean isUserRight(String right)
    {
        return userRights.contains(right);
    }
    
    public static String[] toArray()
    {
        return userRights.toArray(new String[userRights.size()]);
    }
    
    /**
     * Returns the static set itself, not a copy, so changes made through it affect isUserRight.
     */
    public static Collection<String> getAll()
    {
        return userRights;
    }
    /**
     * Remove only strings that match what you normally expect for user-grants
     */
    public static void removeUserACEsFromCollection(Collection<String> aces)
    {
        // An ACE is dropped only when its grantee type is "usr" (case-insensitive) and its right
        // name, with any modifier already stripped, is in the set. For example, "u1 usr sendAs"
        // goes, while "u1 grp sendAs" stays.
        Collection<String> newAces = new HashSet<String>();
        for(String aceString : aces)
        {
            try
            {
                ZxZimbraACE zxAce = new ZxZimbraACE(aceString);
                if(!(zxAce.getGranteeType().equalsIgnoreCase("usr") && 
                        isUserRight(zxAce.getRightName())))
                {
                    newAces.add(aceString);
                }
            }
            catch(ZxError e)
            {
                // Keep invalid strings
                newAces.add(aceString);
            }
        }
        // The caller's collection must support clear and addAll.
        aces.clear();
        aces.addAll(newAces);
    }

    /**
     * Keeps only ACEs whose right name is a user right, whatever the grantee type. Strings that
     * fail to parse are dropped, unlike in removeUserACEsFromCollection, which keeps them.
     */
    public static void removeNONUserACEsFromCollection(Collection<String> aces)
    {
        Collection<String> newAces = new HashSet<String>();
        for(String aceString : aces)
        {
            try
            {
             ZxZimbraACE zxAce = new ZxZimbraACE(aceString);
             if(isUserRight(zxAce.getRightName()))
             {
                 newAces.add(aceString);
             }
            }
            catch(ZxError e)
            {
                // Drop invalid strings
            }
        }
        aces.clear();
        aces.addAll(newAces);
    }
}
