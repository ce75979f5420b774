/*
 * Tests drive the CLI through a SuiteRootCommand's command tree. Each test finds a subcommand by
 * name with find and installs an anonymous ZxCommandExecutor that records the outgoing request and
 * returns a canned JSON reply. It then checks the request's fields, the exit code or the printed
 * text. Formatter tests call ZxResponseFormatter and ZxGetAllOperationsFormatter directly on
 * hand-built replies. One test redirects System.out to capture output and restores it afterwards.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.common.GetCommand;
import com.jalretia.zxcli.executors.ZxCommandExecutor;
import com.jalretia.zxcli.format.ZxGetAllOperationsFormatter;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A command found in the tree as the CLI finds it builds its request from its schema; the reply
 * goes through the formatters.
 */
public class ZxCommandTest
{
  /**
   * Searches only the direct children of command, ignoring case, and fails the test when none
   * matches, so each nested find call walks one level down the tree.
   */
  private static ZxCommand find(ZxCommand command, String name)
  {
    for (ZxCommand sub : command.getSubCommands())
    {
      if (sub.getCommandName().equalsIgnoreCase(name))
      {
        return sub;
      }
    }
    throw new AssertionError("no command " + name);
  }

  @Test
  public void theDefaultExecSendsModuleActionAndSchemaParameters() throws Exception
  {
    // A one-element array lets the anonymous executor hand the request back, because captured
    // locals must be effectively final.
    final JSONObject[] sent = new JSONObject[1];
    SuiteRootCommand root = new SuiteRootCommand();
    root.setHost("localhost");
    root.setCommandExecutor(new ZxCommandExecutor()
    {
      @Override
      public JSONObject doRequest(JSONObject request, String host) throws ZxError
      {
        // The two-argument overload forwards to the three-argument one with null content, so the
        // request is captured whichever overload the command calls.
        return doRequest(request, host, null);
      }

      @Override
      public JSONObject doRequest(JSONObject request, String host, byte[] content) throws ZxError
      {
        sent[0] = request;
        // The reply copies the request's account field and uses the ok/response shape that a
        // successful reply needs.
        return new JSONObject().put("ok", true).put("response", new JSONObject().put("account", request.getString("account")));
      }
    });

    // The single positional argument is expected to land in the request's account field; an exit
    // code of 0 means success.
    int result = find(find(root, "core"), "getaccountstats").exec(new String[]{"user@example.com"});

    assertEquals(0, result);
    assertEquals("ZxCore", sent[0].getString("module"));
    assertEquals("getAccountStats", sent[0].getString("action"));
    assertEquals("user@example.com", sent[0].getString("account"));
    // The expected workingdir is the JVM's user.dir, so the test passes wherever it runs.
    assertEquals(System.getProperty("user.dir"), sent[0].getString("workingdir"));
  }

  @Test
  public void aFailedRequestPrintsItsErrorAndANestedReplyItsServers()
  {
    String failed = new ZxResponseFormatter().format(new JSONObject().put("ok", false).put("error", "unable to connect"), false);
    assertTrue(failed, failed.contains("error: unable to connect"));

    // With nested set, response maps each server name to its own ok/response object, and the
    // formatter output is expected to begin with that name.
    JSONObject nested = new JSONObject().put("ok", true).put("nested", true)
      .put("response", new JSONObject().put("localhost", new JSONObject().put("ok", true).put("response", new JSONObject().put("version", "2.4.13"))));
    String text = new ZxResponseFormatter().format(nested, false);
    assertTrue(text, text.startsWith("localhost:"));
    assertTrue(text, text.contains("2.4.13"));
  }

  @Test
  public void anEmptyOperationListIsSaidInWords()
  {
    JSONObject reply = new JSONObject().put("ok", true).put("response", new JSONObject());
    // A reply without operationList yields this fixed sentence. An empty operationList formatted
    // with the second argument true still mentions the key.
    assertEquals("There are no currently queued or running operations", new ZxGetAllOperationsFormatter().format(reply, false));
    JSONObject listed = new JSONObject().put("ok", true).put("response", new JSONObject().put("operationList", new JSONArray()));
    assertTrue(new ZxGetAllOperationsFormatter().format(listed, true).contains("operationList"));
  }

  @Test
  public void aVerboseValueWrappedAtFullWidthKeepsEveryCharacter() throws Exception
  {
    SuiteRootCommand root = new SuiteRootCommand();
    root.setWidth("20");
    JSONObject response = new JSONObject().put("properties", new JSONObject()).put("defaults", new JSONObject().put("p", "1"))
      .put("default_descriptions", new JSONObject()).put("allowed_values", new JSONObject())
      .put("descriptions", new JSONObject().put("p", "Defines verbosity")).put("relatedProperties", new JSONObject().put("p", new JSONArray()));
    String text = ((GetCommand) find(find(root, "core"), "getProperty")).formatVerboseProperties(new JSONObject().put("response", response));
    // At width 20, the 13-character "Description: " label leaves 7 columns. "Defines verbosity"
    // therefore splits into "Defines", "verbosi" and "ty", each continuation indented 13 spaces,
    // with no character dropped.
    assertTrue(text, text.contains("Description: Defines\n             verbosi\n             ty\n"));
  }

  @Test
  public void getAvailableDomainsAllPrintsAnErrorReply() throws Exception
  {
    SuiteRootCommand root = new SuiteRootCommand();
    root.setCommandExecutor(new ZxCommandExecutor()
    {
      @Override
      public JSONObject doRequest(JSONObject request, String host) throws ZxError
      {
        return new JSONObject().put("ok", false).put("error", "Unable to read backup directory");
      }

      @Override
      public JSONObject doRequest(JSONObject request, String host, byte[] content) throws ZxError
      {
        return doRequest(request, host);
      }
    });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // The capturing stream auto-flushes, so everything exec prints is in out before it is read.
    System.setOut(new PrintStream(out, true));
    try
    {
      find(find(root, "backup"), "getAvailableDomains").exec(new String[]{"last", "/tmp/none", "all"});
    }
    finally
    {
      // Restoring in finally keeps System.out correct for later tests even when exec throws.
      System.setOut(stdout);
    }
    // The error text from the failed reply must appear on stdout, not be swallowed.
    assertTrue(out.toString(), out.toString().contains("Unable to read backup directory"));
  }

  @Test
  public void mobileMonitorAsksZxMobileForTheOperation() throws Exception
  {
    final JSONObject[] sent = new JSONObject[1];
    SuiteRootCommand root = new SuiteRootCommand();
    root.setCommandExecutor(new ZxCommandExecutor()
    {
      @Override
      public JSONObject doRequest(JSONObject request, String host) throws ZxError
      {
        sent[0] = request;
        // The reply nests its result under the host argument, giving the per-server shape.
        return new JSONObject().put("ok", true).put("response", new JSONObject().put(host, new JSONObject().put("ok", true)
          .put("response", new JSONObject().put("name", "none"))));
      }

      @Override
      public JSONObject doRequest(JSONObject request, String host, byte[] content) throws ZxError
      {
        return doRequest(request, host);
      }
    });
    String id = "11111111-2222-3333-4444-555555555555";
    assertEquals(0, find(find(root, "mobile"), "monitor").exec(new String[]{id}));
    assertEquals("ZxMobile", sent[0].getString("module"));
    assertEquals("getOperation", sent[0].getString("action"));
    // The operation id is expected to pass through unchanged into the request.
    assertEquals(id, sent[0].getString("operationId"));
  }
}
