/*
 * Rewrites, in place, numeric timestamps stored under chosen key names anywhere in a JSON tree
 * into strings in the "yyyy-MM-dd HH:mm:ss z" pattern, using the default time zone. It does this
 * for text output only.
 */
package com.jalretia.zxcli.utils;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class ZxCLIUtils
{
    public static void resolveDates(Object object, final String[] datekeyList, final boolean isJSONOutput)
    {
        // If JSON output is enabled don't need to do enything.
        if (isJSONOutput) return;

        // Recursion walks both objects and arrays, so a listed key matches at any depth. Input
        // that is neither an object nor an array is left untouched.
        if (object instanceof JSONObject) {
            final JSONObject root = (JSONObject)object;
            final Iterator<String> levelKeys = root.keys();
            String key;

            while (levelKeys.hasNext())
            {
                key = levelKeys.next();
                Object nextObj = root.opt(key);
                // A key whose value is a nested object or array is descended into and never
                // converted, even if its name is in datekeyList.
                if (nextObj instanceof JSONObject || nextObj instanceof JSONArray) {
                    resolveDates(nextObj, datekeyList, isJSONOutput);
                } else {
                    for (String datekey : datekeyList) {
                        if (key.equals(datekey)) {
                            // Found a date key. Now replace its value with a human readable date string.
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                            // The value is read through toString and Long.valueOf, so only numeric
                            // values convert; anything else throws NumberFormatException and
                            // aborts the walk.
                            Date date = new Date(Long.valueOf(nextObj.toString()));
                            // put replaces the value of a key that already exists, so the key set
                            // being iterated keeps the same keys.
                            root.put(key, format.format(date));
                        }
                    }
                }
            }
        } else if (object instanceof JSONArray) {
            final JSONArray root = (JSONArray)object;

            // Each array element is recursed into; scalar elements match neither branch and are
            // skipped.
            for (int n = 0; n < root.length(); ++n) {
                resolveDates(root.get(n), datekeyList, isJSONOutput);
            }
        }
    }
}
