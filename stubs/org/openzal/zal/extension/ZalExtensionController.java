// Stand-in for the host mail server's API (org.openzal.zal): lets the running extension reload, restart or stop itself.
package org.openzal.zal.extension;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The launcher's part. Control is off unless the launcher runs with -Dzal.extension.control=true.
 * The actions run on their own thread once the calling request has had time to answer.
 */
public class ZalExtensionController
{
  public interface Host
  {
    void reload(@NotNull File extensionDirectory) throws IOException;

    void reboot();

    void shutdown();
  }

  private final Host    mHost;
  private final boolean mCanControl;

  public ZalExtensionController(@NotNull Host host, boolean canControl)
  {
    mHost = host;
    mCanControl = canControl;
  }

  public boolean canControlExtension()
  {
    return mCanControl;
  }

  /**
   * Stops the running extension and starts the one in the jars of extensionDirectory.
   * The directory is checked now; the switch happens on another thread.
   */
  public void reload(@NotNull final File extensionDirectory, WeakReference<ClassLoader> currentClassLoader) throws IOException
  {
    File[] jars = extensionDirectory.listFiles();
    boolean hasJar = false;
    if (jars != null)
    {
      for (File jar : jars)
      {
        hasJar |= jar.isFile() && jar.getName().endsWith(".jar");
      }
    }
    if (!hasJar) {
      throw new IOException("No jar in " + extensionDirectory.getPath());
    }
    later("reload", new Action()
    {
      @Override
      public void run() throws IOException
      {
        mHost.reload(extensionDirectory);
      }
    });
  }

  public void reboot()
  {
    later("reboot", new Action()
    {
      @Override
      public void run()
      {
        mHost.reboot();
      }
    });
  }

  public void shutdown()
  {
    later("shutdown", new Action()
    {
      @Override
      public void run()
      {
        mHost.shutdown();
      }
    });
  }

  private interface Action
  {
    void run() throws IOException;
  }

  private static void later(final String name, final Action action)
  {
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Thread.sleep(1000L);
          action.run();
        }
        catch (Exception e)
        {
          System.err.println("Extension " + name + " failed: " + e);
          e.printStackTrace();
        }
      }
    }, "zal-extension-" + name);
    thread.setDaemon(false);
    thread.start();
  }
}
