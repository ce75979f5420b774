// Stand-in for the host mail server's API (org.openzal.zal): reads entries, manifest and content digest of a jar.
package org.openzal.zal.lib;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The digest of a jar is the hex SHA-256 over the names and contents of all its file entries in name order,
 * leaving out the entries DIGEST (which holds it, as hex text) and SIGNATURE.
 */
public class JarAccessor
{
  private static final String sDigestEntry    = "DIGEST";
  private static final String sSignatureEntry = "SIGNATURE";

  private final File mJar;

  public JarAccessor(@NotNull String path)
  {
    this(new File(path));
  }

  public JarAccessor(@NotNull File jar)
  {
    mJar = jar;
  }

  @NotNull
  public byte[] getContent(@NotNull String entryName) throws IOException
  {
    JarFile jarFile = new JarFile(mJar);
    try
    {
      JarEntry entry = jarFile.getJarEntry(entryName);
      if (entry == null) {
        throw new IOException("No entry " + entryName + " in " + mJar.getPath());
      }
      return readAll(jarFile.getInputStream(entry));
    }
    finally
    {
      jarFile.close();
    }
  }

  /**
   * The digest the jar carries (hex text of the DIGEST entry).
   */
  @NotNull
  public byte[] getDigest() throws IOException
  {
    return new String(getContent(sDigestEntry), StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Compares the digest the jar carries with the one of its content. With force false, a jar without
   * a DIGEST entry passes.
   */
  public void validateDigest(boolean force) throws IOException
  {
    JarFile jarFile = new JarFile(mJar);
    try
    {
      if (!force && jarFile.getJarEntry(sDigestEntry) == null) {
        return;
      }
    }
    finally
    {
      jarFile.close();
    }
    String carried = new String(getDigest(), StandardCharsets.UTF_8);
    String computed = computeDigest();
    if (!carried.equalsIgnoreCase(computed)) {
      throw new IOException("Invalid digest of " + mJar.getPath());
    }
  }

  @Nullable
  public String getAttributeInManifest(@NotNull String name) throws IOException
  {
    JarFile jarFile = new JarFile(mJar);
    try
    {
      Manifest manifest = jarFile.getManifest();
      if (manifest == null) {
        return null;
      }
      return manifest.getMainAttributes().getValue(name);
    }
    finally
    {
      jarFile.close();
    }
  }

  @NotNull
  private String computeDigest() throws IOException
  {
    MessageDigest digest;
    try
    {
      digest = MessageDigest.getInstance("SHA-256");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IOException(e);
    }
    JarFile jarFile = new JarFile(mJar);
    try
    {
      List<String> names = new ArrayList<String>();
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements())
      {
        JarEntry entry = entries.nextElement();
        if (!entry.isDirectory() && !entry.getName().equals(sDigestEntry) && !entry.getName().equals(sSignatureEntry)) {
          names.add(entry.getName());
        }
      }
      Collections.sort(names);
      for (String name : names)
      {
        digest.update(name.getBytes(StandardCharsets.UTF_8));
        digest.update(readAll(jarFile.getInputStream(jarFile.getJarEntry(name))));
      }
    }
    finally
    {
      jarFile.close();
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : digest.digest()) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  @NotNull
  private static byte[] readAll(@NotNull InputStream inputStream) throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = inputStream.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
    finally
    {
      inputStream.close();
    }
  }
}
