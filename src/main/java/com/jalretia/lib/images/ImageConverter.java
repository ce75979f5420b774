/*
 * Decodes the bytes with ImageIO, redraws the picture at the same size onto an opaque RGB canvas
 * over white, and encodes the canvas as JPEG. Every failure comes back as an empty Optional
 * instead of an exception.
 */
package com.jalretia.lib.images;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns an image in any format the JVM can read into a plain RGB JPEG (transparent parts become
 * white), the form mobile devices accept for contact pictures.
 */
@Singleton
public class ImageConverter
{
  /**
   * Empty when the data is not an image that can be read.
   */
  public Optional<byte[]> convertImageToSimpleJpeg(byte[] data)
  {
    try
    {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
      if (image == null)
      {
        // ImageIO.read returns null when no installed reader recognises the bytes.
        return new Optional<byte[]>();
      }
      BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = rgbImage.createGraphics();
      try
      {
        // The white background fills transparent and translucent pixels, because the target image
        // has no alpha channel.
        graphics.drawImage(image, 0, 0, Color.WHITE, null);
      }
      finally
      {
        // Disposed in finally, since a graphics context holds resources until disposed.
        graphics.dispose();
      }
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // write returns false when no JPEG writer accepts the image.
      if (!ImageIO.write(rgbImage, "jpg", outputStream))
      {
        return new Optional<byte[]>();
      }
      return new Optional<byte[]>(outputStream.toByteArray());
    }
    catch (IOException ex)
    {
      // A read or encode error is reported the same way as an unknown format.
      return new Optional<byte[]>();
    }
  }
}
