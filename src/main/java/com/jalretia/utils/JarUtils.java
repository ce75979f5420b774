/*
 * Static helpers with no shared state apart from the hex digit table. They locate this class's
 * code source, read a zip's manifest, convert between bytes and lower-case hex, and read a stream
 * fully into a byte array.
 */
package com.jalretia.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers around the extension's own jar and the hex strings stored in jars.
 */
public class JarUtils
{
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  /**
   * The jar this class was loaded from; run from a class directory, this class's own .class file
   * (PackageVendor tells the two apart by the ".class" ending).
   */
  public static File getCurrentJar()
  {
    CodeSource codeSource = JarUtils.class.getProtectionDomain().getCodeSource();
    // A class may have no code source or location; that case is refused with IllegalStateException
    // instead of returning null.
    if (codeSource == null || codeSource.getLocation() == null)
    {
      throw new IllegalStateException("Unable to locate the running jar");
    }
    File location;
    try
    {
      // toURI decodes escapes such as %20. If the URL is not a valid URI, the raw URL path is used
      // and stays escaped.
      location = new File(codeSource.getLocation().toURI());
    }
    catch (URISyntaxException ex)
    {
      location = new File(codeSource.getLocation().getPath());
    }
    if (location.isDirectory())
    {
      // The class name with its dots turned into slashes and ".class" added is resolved against
      // the class directory.
      return new File(location, JarUtils.class.getName().replace('.', '/') + ".class");
    }
    return location;
  }

  /**
   * The manifest of the zip; an empty one when it has none.
   */
  public static Manifest getManifest(@NotNull ZipFile zipFile) throws IOException
  {
    ZipEntry entry = zipFile.getEntry(JarFile.MANIFEST_NAME);
    if (entry == null)
    {
      return new Manifest();
    }
    InputStream inputStream = zipFile.getInputStream(entry);
    try
    {
      return new Manifest(inputStream);
    }
    finally
    {
      // The entry stream is closed even when the manifest cannot be parsed.
      inputStream.close();
    }
  }

  public static byte[] decodeHexStringToByteArray(@NotNull String hex)
  {
    // Surrounding whitespace is ignored. The rest must have an even length and contain only hex
    // digits of either case; for example, "0aFF" gives the bytes 10 and -1.
    String text = hex.trim();
    if (text.length() % 2 != 0)
    {
      throw new IllegalArgumentException("Odd length hex string");
    }
    byte[] bytes = new byte[text.length() / 2];
    for (int i = 0; i < bytes.length; i++)
    {
      int high = Character.digit(text.charAt(2 * i), 16);
      int low = Character.digit(text.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0)
      {
        throw new IllegalArgumentException("Invalid hex string: " + text);
      }
      bytes[i] = (byte) ((high << 4) | low);
    }
    return bytes;
  }

  /**
   * Lower-case hex of the bytes.
   */
  public static String printableByteArray(@NotNull byte[] bytes)
  {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++)
    {
      // The mask after the shift drops the sign bits, so byte -1 gives "ff" instead of a negative
      // index.
      chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
      chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
    }
    return new String(chars);
  }

  /**
   * Reads the stream to its end (and closes it), using buffer for the reads.
   */
  public static byte[] inputStreamToByteArray(@NotNull InputStream inputStream, @NotNull byte[] buffer) throws IOException
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try
    {
      int read;
      // The caller's buffer sets the size of each read and is overwritten. The result holds only
      // the bytes actually read, so an empty stream gives an empty array.
      while ((read = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, read);
      }
    }
    finally
    {
      inputStream.close();
    }
    return outputStream.toByteArray();
  }
}
