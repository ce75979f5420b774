/*
 * Turns sets, lists, arrays, maps, JSON values and byte counts into display text, fills
 * ${default,key} placeholders in templates, and parses sizes such as 10MB into bytes. dumpMap,
 * dumpMapArray and formatText all render values through objectToString(Object, int), which lists
 * at most 16 elements by default and marks a cut with " ...". The JSON overload of objectToString
 * recurses, adding four spaces of indent per level. Every method is static and shares no state.
 */
package com.jalretia.utils;

import com.jalretia.lib.Error.InvalidSizeFormatError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils
{
    public static String objectToString(Object obj)
    {
        return objectToString(obj, 16);
    }

    /**
     * Joins up to limit elements with ", ". For example, list [a, b, c] with limit 2 gives "a, b
     * ...". Set and List elements are printed with toString, so a null element throws
     * NullPointerException. Array elements go through String.valueOf and print as "null". A null
     * obj reaches obj.toString() and throws.
     */
    public static String objectToString(Object obj, int limit)
    {
        String value = "";

        if (obj instanceof Set) {
            value = "";
            Set<Object> list = (Set<Object>) obj;
            int len = list.size();
            int n = 0;
            Iterator<Object> it = list.iterator();
            for(n = 0; n < len && n < limit; n++) {
                Object current = it.next();
                value += current.toString() + ", ";
            }
            // Drops the trailing ", " only when something was appended, so an empty collection
            // yields "".
            if(value.length() >= 2) {
                value = value.substring(0, value.length() - 2);
            }
            // n stays below len only when the limit stopped the loop, which means some elements
            // were left out.
            if(n < len) {
                value += " ...";
            }
        } else if (obj instanceof List) {
            value = "";
            List<Object> list = (List<Object>) obj;
            int len = list.size();
            int n;
            for (n = 0; n < len && n < limit; ++n) {
                value += list.get(n).toString() + ", ";
            }
            if(value.length() >= 2) {
                value = value.substring(0, value.length() - 2);
            }
            if (n < len) {
                value += " ...";
            }
        } else if (obj instanceof Object[]) {
            value = "";
            Object[] array = (Object[])obj;
            int len = array.length;
            int n;
            for (n = 0; n < len && n < limit; ++n) {
                value += String.valueOf(array[n]) + ", ";
            }
            if(value.length() >= 2) {
                value = value.substring(0, value.length() - 2);
            }
            if (n < len) {
                value += " ...";
            }
        } else {
            value = obj.toString();
        }

        return value;
    }

    /**
     * Writes one "key = values" line per entry. A null map gives "", and a null or empty array
     * prints as "null".
     */
    public static String dumpMapArray (Map<String,String[]> map) {
        if(map == null) return "";
        Iterator<String> it = map.keySet().iterator();
        String msg = "";
        while(it.hasNext()) {
            String key = it.next();
            Object[] array = map.get(key);
            String val = "";
            if(array != null && array.length > 0) {
                val = objectToString(array);
            } else {
                val = "null";
            }
            msg += key + " = " + val + "\n";
        }
        return msg;
    }


    /**
     * Unlike dumpMapArray, the map itself is not null-checked, while null values print as "null".
     */
    public static String dumpMap (Map map) {
        Iterator<String> it = map.keySet().iterator();
        String msg = "";
        while(it.hasNext()) {
            String key = it.next();
            Object obj = map.get(key);
            String val;
            if(obj == null) {
                val = "null";
            } else {
                val = objectToString(obj);
            }
            msg += key + " = " + val + "\n";
        }
        return msg;
    }

    /**
     * Prints scalars on their own line after indent spaces, and prints null as "[no value]". JSON
     * containers start a new line and nest four spaces deeper. Object keys are padded to tab
     * columns, so {"a":1} with tab 4 and indent 0 gives "\na" followed by 3 pad spaces, then 4
     * indent spaces, then "1\n".
     */
    public static String objectToString(Object value, int tab, int indent) {
        String out = "";

        if (value instanceof JSONArray) {
            out += "\n";
            JSONArray array = (JSONArray)value;

            for(int n = 0; n < array.length(); n++) {
                Object subvalue = array.opt(n);
                out += objectToString(subvalue, tab, indent + 4);
            }
        } else if(value instanceof JSONObject) {
            out += "\n";
            JSONObject obj = (JSONObject)value;
            Iterator<String> it = obj.keys();
            while(it.hasNext()) {
                String key = it.next();
                Object subvalue = obj.opt(key);
                for(int n = indent; n > 0; n--) {
                    out += " ";
                }
                out += key;
                for(int n = key.length(); n < tab; n++){
                    out += " ";
                }
                out += objectToString(subvalue, tab, indent + 4);
            }
        } else {
            for(int n = indent; n > 0; n--) {
                out += " ";
            }
            out += ((value != null) ? value.toString() : "[no value]") + "\n";
        }
        return out;
    }

    public static String formatText(String template, Map<String,Object> primaryMap, Map<String,Object> secondaryMap) {
        String message = new String(template);
// ${[default value,]key}
        Pattern pa = Pattern.compile("\\$\\{(([^,}]*),)?([a-zA-Z0-9]+)\\}", Pattern.MULTILINE|Pattern.DOTALL);

        Matcher ma = pa.matcher(template);
        // Matching runs over the unchanged template, so text inserted by a replacement is never
        // scanned for further placeholders.
        while(ma.find()) {
            String key = ma.group(3);
            // Group 2 is the optional text before the comma. For example, "${N/A,user}" with user
            // in neither map becomes "N/A".
            String defvalue = ma.group(2);
            String symbol = ma.group(0);
            if(defvalue == null) defvalue = "";
            String value;
            if(primaryMap.containsKey(key)) {
                Object obj = primaryMap.get(key);
                if(obj == null) {
                    value = defvalue;
                } else {
                    value = TextUtils.objectToString(obj);
                }
            } else if(secondaryMap != null && secondaryMap.containsKey(key)) {
                Object obj = secondaryMap.get(key);
                // A null in secondaryMap yields an empty string rather than the default, whereas a
                // null in primaryMap yields the default.
                if(obj == null) {
                    obj = "null";
                    value = "";
                } else {
                    value = TextUtils.objectToString(obj);
                }
            } else {
                value = defvalue;
            }
            // replace swaps every copy of this exact placeholder at once, so repeated placeholders
            // are filled the same way.
            message = message.replace(symbol, value);
        }
        return message;
    }


    /**
     * Strips a case-insensitive kb, mb or gb suffix and scales by powers of 1024, or else strips a
     * single b. For example, "2MB" gives 2 × 1048576 = 2097152, and "10b" gives 10. An empty or
     * non-numeric string fails in parseLong and is rethrown as InvalidSizeFormatError.
     */
    public static long stringSizeToBytes(String sizeStr) throws ZxError {
        String longStr;
        long multiplier = 1;

        // A one-character input skips suffix handling, because substring(length - 2) would be out
        // of range.
        if(sizeStr.length() > 1) {
            String suffix = sizeStr.substring(sizeStr.length() - 2);
            if(suffix.equalsIgnoreCase("kb")) {
                longStr = sizeStr.substring(0, sizeStr.length() - 2);
                multiplier = 1024;
            } else if (suffix.equalsIgnoreCase("mb")) {
                longStr = sizeStr.substring(0, sizeStr.length()-2);
                multiplier = 1024*1024;
            } else if(suffix.equalsIgnoreCase("gb")) {
                longStr = sizeStr.substring(0, sizeStr.length()-2);
                multiplier = 1024*1024*1024;
            } else {
                suffix = sizeStr.substring(sizeStr.length() - 1);
                if(suffix.equalsIgnoreCase("b")) {
                    longStr = sizeStr.substring(0, sizeStr.length()-1);
                } else {
                    longStr = sizeStr;
                }
            }
        } else {
            longStr = sizeStr;
        }

        try {
            return Long.parseLong(longStr) * multiplier;
        } catch (NumberFormatException ex) {
            throw new InvalidSizeFormatError(sizeStr);
        }
    }

    /**
     * Picks the largest unit whose value is at least 1 and prefixes "-" for negative input. For
     * example, 1536 gives "1.5 KB", and -2048 gives "-2 KB".
     */
    public static String bytesAsDisplayString(long bytes)
    {
        boolean negative = bytes < 0;
        bytes = Math.abs(bytes);
        double gb = (bytes / (1024.0 * 1024.0 * 1024.0));
        double mb = (bytes / (1024.0 * 1024.0));
        double kb = (bytes / (1024.0 ));
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        // The pattern "#.##" keeps at most two decimals and drops trailing zeros. The symbols fix
        // "." as the separator regardless of locale.
        DecimalFormat format = new DecimalFormat("#.##",  symbols);
        format.setRoundingMode(RoundingMode.HALF_DOWN);
        if(gb >= 1) {
            String result = format.format(gb) + " GB";
            if(negative) result = "-" + result;
            return result;
        } else if(mb >= 1) {
            String result = format.format(mb)  + " MB";
            if(negative) result = "-" + result;
            return result;
        } else if(kb >= 1) {
            String result = format.format(kb) + " KB";
            if(negative) result = "-" + result;
            return result;
        }
        // Values below 1024 are printed as a whole number of bytes.
        String result = bytes + " bytes";
        if(negative) result = "-" + result;
        return result;
    }
}
