/*
 * Loads and saves a string-to-string configuration map as a Java-serialized HashMap in a fixed
 * file. readConfig gives an empty map when the file does not exist. write serializes to a sibling
 * ".new" file and renames it over the real one. getConfigMap hands out the live map, so changes
 * persist only after write.
 */
package com.jalretia.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class RawConfig
{
  private static final File sConfigPath;
  private static final File sNewConfigPath;
  private final HashMap<String, String> mConfigMap;

  public HashMap<String, String> getConfigMap()
  {
    return this.mConfigMap;
  }

  RawConfig(HashMap<String, String> map)
    throws IOException, ClassNotFoundException
  {
    mConfigMap = map;
  }

  public static RawConfig readConfig() throws IOException, ClassNotFoundException
  {
    if (sConfigPath.exists())
    {
      FileInputStream fileInStream = new FileInputStream(sConfigPath);
      try
      {
        ObjectInputStream inStream = new ObjectInputStream(fileInStream);

        // The cast checks only that the object is a HashMap; its key and value types are not
        // checked here.
        HashMap<String, String> map = (HashMap<String, String>)inStream.readObject();
        return new RawConfig(map);
      }
      finally
      {
        fileInStream.close();
      }
    }
    else
    {
      return new RawConfig(new HashMap<String, String>());
    }
  }

  public void write() throws IOException {
    File directory = sConfigPath.getParentFile();
    // Missing parent directories are created first, and failure to create them raises IOException.
    if (!directory.exists()) {
      boolean res = directory.mkdirs();
      if (!res)
        throw new IOException("Unable to create " + directory.getAbsolutePath());
    }
    // Writing to the sibling file first means a failure during serialization leaves the existing
    // config file untouched until the rename.
    FileOutputStream fileOutStream = new FileOutputStream(sNewConfigPath);
    ObjectOutputStream outStream = new ObjectOutputStream(fileOutStream);
    outStream.writeObject(mConfigMap);
    outStream.close();
    fileOutStream.close();
    sNewConfigPath.renameTo(sConfigPath);
  }

  static
  {
    sConfigPath = new File("/opt/zimbra/conf/jalretia/config");

    sNewConfigPath = new File("/opt/zimbra/conf/jalretia/config.new");
  }
}
