/*
 * Runs ZxDefaultParser.applySchema over arrays of words and checks the JSON request it fills or
 * the error it throws. The first word fills the mandatory parameter by position; later words come
 * as name and value pairs, each converted to its declared type. Each wrong shape raises its own
 * error: too few words, a name without a value, a word that names no parameter, a value that does
 * not convert. Request keys differ from the command-line names, so destination_path lands in
 * dataPath and threshold in spaceThreshold.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.Error.InvalidArgumentTypeError;
import com.jalretia.lib.Error.MandatoryParametersMissingError;
import com.jalretia.lib.Error.MissingValueForParameterError;
import com.jalretia.lib.Error.TooManyArgumentsError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.backup.DoExport;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.powerstore.DoCreateVolume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The parser's rules through a command's own schema: backup doExport takes destination_path
 * (mandatory) and the optional domains (ZxDomain[]), threshold (Long) and skip_items (Boolean).
 */
public class ZxDefaultParserTest
{
  /**
   * Built once from the DoExport schema; each test gives applySchema a fresh request object.
   */
  private final ZxDefaultParser mParser = new ZxDefaultParser(new DoExport(new SuiteRootCommand()).getSchema());

  @Test
  public void mandatoryIsPositionalAndOptionalsArePairsConvertedToTheirTypes() throws Exception
  {
    JSONObject request = new JSONObject();
    // "a.com,b.com" is split at the comma into a two-element domainList, "100" becomes the long
    // 100, and "yes" is read as true.
    mParser.applySchema(request, new String[]{"/tmp/export", "domains", "a.com,b.com", "threshold", "100", "skip_items", "yes"});

    assertEquals("/tmp/export", request.getString("dataPath"));
    JSONArray domains = request.getJSONArray("domainList");
    assertEquals(2, domains.length());
    assertEquals("b.com", domains.getString(1));
    assertEquals(100L, request.getLong("spaceThreshold"));
    assertEquals(true, request.getBoolean("skipItems"));
    // An optional parameter that is not given leaves no key in the request.
    assertFalse(request.has("notificationMails"));
  }

  @Test(expected = MandatoryParametersMissingError.class)
  public void fewerWordsThanMandatoryParametersFail() throws Exception
  {
    // An empty array holds zero words, one fewer than the single mandatory parameter.
    mParser.applySchema(new JSONObject(), new String[0]);
  }

  @Test(expected = MissingValueForParameterError.class)
  public void anOptionalNameWithoutValueFails() throws Exception
  {
    // "threshold" is the last word, so its pair has no value.
    mParser.applySchema(new JSONObject(), new String[]{"/tmp/export", "threshold"});
  }

  @Test(expected = TooManyArgumentsError.class)
  public void aStrayWordFails() throws Exception
  {
    // "stray" names no parameter of the schema, so it is one word too many.
    mParser.applySchema(new JSONObject(), new String[]{"/tmp/export", "stray"});
  }

  @Test(expected = InvalidArgumentTypeError.class)
  public void aValueOfTheWrongTypeFails() throws Exception
  {
    // "maybe" does not convert to a Boolean.
    mParser.applySchema(new JSONObject(), new String[]{"/tmp/export", "skip_items", "maybe"});
  }

  @Test
  public void doCreateVolumeTakesCompressionAsAnOptionalPair() throws Exception
  {
    JSONObject request = new JSONObject();
    // The first three words fill the positional parameters, and "volume_compressed" with "true" is
    // read as a pair, giving volumeCompressed true while volumeThreshold stays absent.
    new ZxDefaultParser(new DoCreateVolume(new SuiteRootCommand()).getSchema())
      .applySchema(request, new String[]{"secondary", "volume B", "/opt/zimbra/store_B/", "volume_compressed", "true"});
    assertEquals(true, request.getBoolean("volumeCompressed"));
    assertFalse(request.has("volumeThreshold"));
  }
}
