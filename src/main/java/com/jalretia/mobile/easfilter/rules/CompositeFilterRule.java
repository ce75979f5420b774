/*
 * Shared base for rules that combine children: subclasses supply the children through iteration
 * and the joining word, and this class builds the JSON text, the readable text and the validation
 * result from them. filterRuleListFromString reads the same bracketed form that getRule writes,
 * each child being one JSON object with its class name and its own rule, so composites can nest
 * inside composites.
 */
package com.jalretia.mobile.easfilter.rules;

import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;

public abstract class CompositeFilterRule implements FilterRule, Iterable<FilterRule>
{
  @Override
  public abstract boolean match( Account account, String userAgent );

  public abstract String getCompositionType();

  @Override
  public String getRule()
  {
    // Each child is written with FilterRuleSerializer and followed by a comma; the last comma is
    // removed before closing, e.g. two children give "[{...},{...}]".
    StringBuilder sb = new StringBuilder();
    sb.append( "[" );
    for( FilterRule filterRule: this )
    {
      FilterRuleSerializer serializer = new FilterRuleSerializer( filterRule );
      sb.append( serializer.toJSONString() ).append( "," );
    }
    sb.deleteCharAt( sb.lastIndexOf( "," ) );
    sb.append( "]" );

    return sb.toString();

  }

  @Override
  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    // Returns the first failing child's result, so its message is passed up unchanged; nested
    // composites recurse the same way.
    for( FilterRule filterRule: this )
    {
      ZxPair<Boolean, String> result = filterRule.isRuleSyntacticallyValid();
      if( !result.first() )
      {
        return result;
      }
    }

    return new ZxPair<Boolean, String>( true, "" );
  }

  @Override
  public String toString()
  {
    String compositionType = getCompositionType();
    StringBuilder sb = new StringBuilder();
    // The separator is trimmed and lowercased for the type label, so " AND " shows as "and".
    sb.append( "[type = " ).append( compositionType.toLowerCase().trim() ).append( "; rules = [" );
    for( FilterRule filterRule : this )
    {
      sb.append( filterRule.toString() ).append( compositionType );
    }
    // Removes the separator appended after the last child, e.g. children X and Y give "rules = [X
    // OR Y".
    sb = sb.delete( sb.lastIndexOf( compositionType ), sb.lastIndexOf( compositionType ) + compositionType.length() );
    sb.append( "]" );
    return sb.toString();
  }


  /**
   * Converts a string filter rule to a list of inner filter rules
   * String is in the format [innerRule1,innerRule2]
   */
  public List<FilterRule> filterRuleListFromString( String ruleString )
  {
    List<FilterRule> filterRuleList = new ArrayList<FilterRule>( 16 );
    try
    {
      JSONArray ruleList = JSONArray.fromString( ruleString );
      for( Object ruleObject : ruleList )
      {
        // Each array element must be a JSON object; any other kind fails the cast with
        // ClassCastException.
        JSONObject rule = (JSONObject) ruleObject;
        FilterRuleDeserializer deserializer = new FilterRuleDeserializer( rule.toString() );
        filterRuleList.add( deserializer.fromJSONString() );
      }
      return filterRuleList;
    }
    catch( JSONException e )
    {
      // JSON parse errors become an unchecked exception naming the offending string.
      throw new RuntimeException( "Cannot build the FilterRule: " + ruleString + ": " + e.getMessage() );
    }
  }
}
