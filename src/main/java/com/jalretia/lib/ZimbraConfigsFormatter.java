/*
 * Renders a JSON dump of mail-server configuration either as JSON text or as an aligned plain-text
 * listing, optionally in bold. The listing shows attribute types and descriptions taken from an
 * attributes file. print is the entry point: an empty query gives a section summary through
 * getSummary, and any other query goes to search, which walks the slash-separated query through
 * objects and arrays. Both feed printJsonObject and printJsonArray, which call each other with
 * growing depth and alternating "- "/"+ " markers, while printKey pads each leaf line to the
 * configured width. When a date is given, a "config date" entry is added to the result and listed
 * first.
 */
package com.jalretia.lib;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class ZimbraConfigsFormatter
{
  private final ZimbraAttrs mZimbraAttrs;
  private final JSONObject mJson;
  private static final String SET_BOLD = "\033[1m";
  private static final String SET_NORMAL = "\033[0m";
  /**
   * Default line width, used when the constructor receives zero or a negative width.
   */
  private static final int WIDTH = 80;
  private static int mWidth;
  private final static String[] sMainSections = new String[] {
      "domains", "serverConfig", "distributionsList",
      "globalConfig", "localConfig", "cos", "zimlets"};
  /**
   * Maps each array section to the attribute that identifies its items. A query segment after such
   * a section is compared with this attribute, and printJsonObject lists this attribute first and
   * may bold it.
   */
  private final static Map<String, String> sSectionsIds = new HashMap<String, String>();

  static {
    sSectionsIds.put("domains", "zimbraDomainName");
    sSectionsIds.put("distributionsList", "uid");
    sSectionsIds.put("zimlets", "cn");
    sSectionsIds.put("cos", "cn");
    sSectionsIds.put("serverConfig", "cn");
  }

  private static String mQuery;
  private final boolean mColors;
  private final boolean mVerbose;
  private final Long mDate;
  private final boolean mJSONOutput;
  private final JSONObject mJsonDate;
  private String mDateString = null;
  private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");

  public ZimbraConfigsFormatter(JSONObject paramJson, String pathOfAttrsFile, String query, int width, boolean colors, boolean verbose, Long date, boolean JSONOutput) throws IOException, SAXException, ParserConfigurationException
  {
    mDate = date;
    mJSONOutput = JSONOutput;
    // Runs of slashes collapse to one, so "domains//dom1" is read as "domains/dom1". A null query
    // becomes empty and so selects the summary.
    mQuery = query != null ? query.replaceAll("[/]+", "/") : "";
    mColors = colors;
    mVerbose = verbose;
    try
    {
      mZimbraAttrs = new ZimbraAttrs(pathOfAttrsFile);
      mWidth = width > 0 ? width : WIDTH;
    } catch(XmlPullParserException ex) {
      // Only the parser message is kept; the cause is not attached.
      throw new RuntimeException(ex.getMessage());
    }
    mJson = paramJson;
    mJsonDate = new JSONObject();
    if(mDate != null) {
      mDateString = mDateFormat.format(mDate);
      mJsonDate.put("config date", mDateString);
    }
  }

  public String search() throws XPathExpressionException, IOException,
                                SAXException, ParserConfigurationException, JSONException
  {
    // Empty segments, such as the one before a leading slash, are skipped in the loop below.
    LinkedList<String> querySections = new LinkedList<String>(Arrays.asList(mQuery.split("/")));
    Iterator it = querySections.iterator();
    Object jsonSearch = mJson;
    JSONObject jsonMatch = new JSONObject();
    String key = "";
    String father = "";

    while (it.hasNext())
    {
      key = (String)it.next();
      if (key.equals(""))
        continue;
      // An object step descends by key and records that key as father, which picks the id
      // attribute for a following array step.
      if ((jsonSearch instanceof JSONObject))
      {
        jsonSearch = ((JSONObject)jsonSearch).get(key);
        father = key;
      }
      else if ((jsonSearch instanceof JSONArray))
      {
        // In an array step the segment is either an item id or an attribute name. With
        // "domains/dom1", the item whose zimbraDomainName is dom1 is printed whole, and with
        // "domains/dom1/zimbraX" only its zimbraX is printed. With "domains/zimbraX", every domain
        // holding zimbraX adds a pair dom1 -> value to jsonMatch.
        Iterator array = ((JSONArray)jsonSearch).iterator();
        while (array.hasNext())
        {
          JSONObject item = (JSONObject)array.next();
          if (key.equals(item.getString(sSectionsIds.get(father))))
          {
            if (!it.hasNext())
            {
              if(mDate != null) {
                item.put("config date", mDateString);
              }
              if (mJSONOutput) {
                return item.toString();
              }
              return printJsonObject(item, 0, "", father, false);
            }
            // The segment after a matched id names the attribute to show; any later segments are
            // ignored because the method returns here.
            String found = (String)it.next();
            if(mDate != null) {
              jsonMatch.put("config date", mDateString);
            }
            jsonMatch.put(found, item.get(found));
            if (mJSONOutput) {
              return jsonMatch.toString();
            }
            return printJsonObject(jsonMatch, 0, "", father, mColors);
          }
          if (!item.containsKey(key))
            continue;
          jsonMatch.put(item.getString(sSectionsIds.get(father)), item.getString(key));
        }
        if (jsonMatch.size() > 0)
        {
          if(mDate != null) {
            jsonMatch.put("config date", mDateString);
          }
          if (mJSONOutput) {
            return jsonMatch.toString();
          }
          return printJsonObject(jsonMatch, 0, "", father, mColors);
        }
        // Neither an id nor an attribute matched, so the search stops and falls through to the
        // not-found result.
        jsonSearch = null;
      }
      else
      {
        // A plain value cannot be descended into, so any remaining segment gives the not-found
        // result.
        jsonSearch = null;
      }
    }
    // The query ran out on an object or an array, so that whole subtree is printed, with the last
    // segment as father.
    if ((jsonSearch instanceof JSONObject))
    {
      if(mDate != null) {
        ((JSONObject)jsonSearch).put("config date", mDateString);
      }
      if (mJSONOutput) {
        return jsonSearch.toString();
      }
      return printJsonObject((JSONObject)jsonSearch, 0, "", key, false);
    }
    // The date entry is inserted as the array's first element inside mJson itself, so it stays
    // there.
    if ((jsonSearch instanceof JSONArray))
    {
      if(mDate != null) {
        ((JSONArray) jsonSearch).add(0, mJsonDate);
      }
      if (mJSONOutput) {
        return jsonSearch.toString();
      }
      return printJsonArray((JSONArray)jsonSearch, 0, "", key);
    }
    if (mJSONOutput) {
      return "{}";
    }
    return "Nothing found ...";
  }

  public String print()
    throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, JSONException
  {
    if (mQuery.equals(""))
      return getSummary();

    return search();
  }

  private String getSummary()
      throws JSONException, SAXException, ParserConfigurationException,
             XPathExpressionException, IOException
  {
    Set<String> keys = mJson.keySet();
    JSONObject jsonSummary = new JSONObject();

    if(mDate != null) {
      jsonSummary.put("config date", mDateString);
    }

    // The empty key prints as a blank line, and the next pair forms a header row above the counts.
    jsonSummary.put("", "");
    jsonSummary.put("TYPE:", "NUMBER:");

    for(String key : keys)
    {
      Object objContent = mJson.get(key);

      if (objContent instanceof JSONArray) {
        // Arrays are listed with their id attribute and their item count, for example "domains
        // (zimbraDomainName)" with 12. Object sections get an empty value, and plain values are
        // left out.
        jsonSummary.put(key + " (" + sSectionsIds.get(key) + ")", ((JSONArray)objContent).size());
      } else if((objContent instanceof JSONObject)) {
        jsonSummary.put(key, "");
      }
    }
    if (mJSONOutput) {
      return jsonSummary.toString();
    }
    // "/" as father matches no section, so no id key is moved forward or bolded.
    return printJsonObject(jsonSummary, 0, "", "/", false);
  }

  private String printJsonObject(JSONObject json, int depth, String prefix, String father, boolean boldKey)
    throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, JSONException
  {
    final StringBuilder sb = new StringBuilder(65536);
    String title = "";
    String type = "";
    String description = "";
    Set<String> keys = json.keySet();

    // LinkedHashSet keeps insertion order and ignores the repeated key in addAll, so the id
    // attribute moves to the front. The date check runs afterwards, so "config date" ends up
    // before the id.
    if ((sSectionsIds.containsKey(father)) && (keys.contains(sSectionsIds.get(father)))) {
      Set<String> keysOrder = new LinkedHashSet<String>();
      keysOrder.add(sSectionsIds.get(father));
      keysOrder.addAll(keys);
      keys = keysOrder;
    }
    if(keys.contains("config date")) {
      Set<String> keysOrder = new LinkedHashSet<String>();
      keysOrder.add("config date");
      keysOrder.addAll(keys);
      keys = keysOrder;
    }
    for(String key : keys)
    {
      Object objContent = json.get(key);
      sb.append("\n");

      // With a query, a top-level section name gets an extra blank line above it.
      if ((!mQuery.equals("")) && (Arrays.asList(sMainSections).contains(key))) {
        sb.append("\n");
      }
      // The title holds the indent, prefix, key and, when the attributes file knows the key, its
      // type in parentheses; printKey measures this whole string.
      StringBuilder titleBuilder = new StringBuilder();
      titleBuilder
          .append(indent(depth))
          .append(prefix)
          .append(key);

      ZimbraAttrs.ZimbraAttribute attribute = null;
      if(mZimbraAttrs.hasAttribute(key)) {
        attribute = mZimbraAttrs.getAttribute(key);
      }
      description = "";
      if (attribute != null)
      {
        type = attribute.getType();
        description = attribute.getDesc();
        if (!type.equals(""))
        {
          type = " (" + type + ")";
          titleBuilder.append(type);
        }
      }
      title = titleBuilder.toString();
      // Bold applies to a section's id attribute when colors are on, or to every key when boldKey
      // is set, except the date line. The date test only matches at depth zero with an empty
      // prefix, which is how callers pass boldKey.
      if (((mColors) && (sSectionsIds.containsKey(father)) && (sSectionsIds.get(father).equals(key))) ||
          ((boldKey) && (!title.equals("config date")))) {
        sb.append(setBold(title));
      } else {
        sb.append(title);
      }
      if ((objContent instanceof JSONArray))
      {
        sb.append(printJsonArray((JSONArray) objContent, depth + 1, changePrefix(prefix), key));
      } else
      if ((objContent instanceof JSONObject))
      {
        sb.append(printJsonObject((JSONObject) objContent, depth + 1, changePrefix(prefix), key, false));
      } else
      {
        String value = String.valueOf(objContent);
        sb.append(printKey(title, value, description, mWidth, depth, prefix));
      }
    }
    return sb.toString();
  }

  private String printJsonArray(JSONArray json, int depth, String prefix, String father)
          throws ParserConfigurationException, SAXException, IOException, XPathExpressionException, JSONException
  {
    int max = json.length();
    StringBuilder sb = new StringBuilder(65536);

    for(int i = 0; i < max; i++)
    {
      Object json_data = json.get(i);
      sb.append("\n");
      sb.append(indent(depth));

      if((json_data instanceof JSONArray)) {
        // prefix is reassigned for each nested element, so sibling arrays or objects alternate
        // between "- " and "+ ", and scalars use the last marker reached.
        prefix = changePrefix(prefix);
        sb.append(printJsonArray((JSONArray) json_data, depth + 1, prefix, father));
      } else if((json_data instanceof JSONObject)) {
        prefix = changePrefix(prefix);
        sb.append(printJsonObject((JSONObject)json_data, depth + 1, prefix, father, false));
      } else {
        sb.append(prefix);
        sb.append(String.valueOf(json_data));
      }
    }

    return sb.toString();
  }

  /**
   * Pads between title and value with underscores so that together they fill exactly width
   * characters: a 20-character title, a 10-character value and width 80 get 50 underscores. At or
   * past the width, ": " is used instead, and an empty value gets neither. In verbose mode the
   * description follows on its own indented line.
   */
  private String printKey(String key, String value, String description, int width, int depth, String prefix)
  {
    StringBuilder sb = new StringBuilder();
    int titleLength = key.length();
    int valueLength = value.length();

    if (value.length() > 0)
    {
      if (valueLength + titleLength < width)
        sb.append(indent(width - (valueLength + titleLength), '_'));
      else if(key.length() > 0)
        sb.append(": ");
    }
    sb.append(value);
    if ((!description.equals("")) && (mVerbose))
    {
      sb.append("\n");
      sb.append(indent(depth));
      sb.append(" ").append(prefix).append("Description: ").append(description).append(" ").append(prefix);
    }

    return sb.toString();
  }

  /**
   * Wraps the text in the ANSI escape sequences for bold and reset.
   */
  private String setBold(String title) {
    StringBuilder sb = new StringBuilder();
    sb.append(SET_BOLD);
    sb.append(title);
    sb.append(SET_NORMAL);
    return sb.toString();
  }

  private String indent(int number)
  {
    return indent(number, ' ');
  }

  private String indent(int number, char ch)
  {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < number; i++)
      sb.append(ch);

    return sb.toString();
  }

  /**
   * A prefix starting with "-" becomes "+ ", and anything else, including the empty prefix,
   * becomes "- ".
   */
  private String changePrefix(String prefix)
  {
    return prefix.startsWith("-") ? "+ " : "- ";
  }
}
