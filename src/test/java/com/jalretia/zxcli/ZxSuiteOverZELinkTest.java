package com.jalretia.zxcli;

import com.jalretia.zxcli.executors.ZxOnlineExecutor;
import org.junit.Test;
import org.openzal.zal.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * "zxsuite core getVersion" end to end: the host stand-in's launcher starts the extension, whose
 * PublicAPIManager serves ZELink on 8735, and the command's reply comes back through the
 * formatter.
 */
public class ZxSuiteOverZELinkTest
{
  private static boolean isListening(int port)
  {
    try
    {
      Socket socket = new Socket();
      socket.connect(new InetSocketAddress("localhost", port), 1000);
      socket.close();
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  @Test
  public void getVersionIsAnsweredByTheRunningExtension() throws Exception
  {
    Thread launcher = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Launcher.main(new String[0]);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }, "launcher");
    launcher.setDaemon(true);
    launcher.start();
    for (int i = 0; i < 120 && !isListening(8735) && launcher.isAlive(); i++)
    {
      Thread.sleep(1000);
    }
    assertTrue("ZELink is not listening on 8735", isListening(8735));

    SuiteRootCommand root = new SuiteRootCommand();
    root.setCommandExecutor(new ZxOnlineExecutor(false));
    ZxCommand getVersion = null;
    for (ZxCommand group : root.getSubCommands())
    {
      if (group.getCommandName().equals("core"))
      {
        for (ZxCommand command : group.getSubCommands())
        {
          if (command.getCommandName().equals("getVersion"))
          {
            getVersion = command;
          }
        }
      }
    }

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try
    {
      getVersion.exec(new String[0]);
    }
    finally
    {
      System.setOut(out);
    }
    String text = printed.toString("UTF-8");
    String server = text.substring(text.indexOf("Server versions:"));
    assertFalse(text, server.contains("Unable to communicate"));
    assertTrue(text, server.contains("systemType"));
    assertTrue(text, server.contains("2.4.13"));
  }
}
