// Stand-in for the host mail server's API (org.openzal.zal): picks among the extension versions installed side by side.
package org.openzal.zal.tools;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Version;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The extension-path file holds the path of a directory with one subdirectory per installed version
 * (named by the version), each with zal.jar and jalretia.jar.
 */
public class VersionChooser
{
  private static final String sZalJar      = "zal.jar";
  private static final String sExtensionJar = "jalretia.jar";

  public VersionChooser()
  {
  }

  /**
   * The directory of the highest installed version.
   */
  @NotNull
  public File getBestVersionDirectory(@NotNull File extensionPathFile) throws IOException
  {
    File root = readRoot(extensionPathFile);
    List<Version> versions = listVersions(root);
    if (versions.isEmpty()) {
      throw new IOException("No installed version in " + root.getPath());
    }
    return new File(root, versions.get(versions.size() - 1).toString());
  }

  /**
   * The installed versions with the same major and minor as the given one, ascending.
   */
  @NotNull
  public List<Version> getInstalledVersions(@NotNull File extensionPathFile, @NotNull Version current) throws IOException
  {
    List<Version> result = new ArrayList<Version>();
    for (Version version : listVersions(readRoot(extensionPathFile)))
    {
      if (version.is(current.getMajor(), current.getMinor())) {
        result.add(version);
      }
    }
    return result;
  }

  @NotNull
  private static File readRoot(@NotNull File extensionPathFile) throws IOException
  {
    String path = new String(Files.readAllBytes(extensionPathFile.toPath()), StandardCharsets.UTF_8).trim();
    File root = new File(path);
    if (!root.isDirectory()) {
      throw new IOException("Not a directory: " + path);
    }
    return root;
  }

  @NotNull
  private static List<Version> listVersions(@NotNull File root)
  {
    List<Version> versions = new ArrayList<Version>();
    File[] children = root.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        if (!child.isDirectory() || !new File(child, sZalJar).isFile() || !new File(child, sExtensionJar).isFile()) {
          continue;
        }
        try
        {
          Version version = new Version(child.getName());
          if (version.toString().equals(child.getName())) {
            versions.add(version);
          }
        }
        catch (NumberFormatException ignored)
        {
        }
      }
    }
    Collections.sort(versions);
    return versions;
  }
}
