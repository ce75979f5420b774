/*
 * Serializes WBXML binary XML onto one OutputStream and can also set HTTP headers and status on a
 * servlet response. writeHeader must run first: it writes the document header and sets
 * mCurrentNamespace, and the tag methods throw without it. Each tag int carries its code page in
 * the high byte and its token in the low byte, and writeTag emits a page switch only when the page
 * changes. The string and opaque helpers write a whole element including END, while
 * writeTagWithContent(int) only opens an element that writeEndTag must close.
 */
package com.jalretia.mobile.v2.as.encoders;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class WbXmlStreamWriter implements AsWriter
{
  private final OutputStream            mOutputStream;
  /**
   * Null when built with the stream-only constructor; the HTTP header and status methods then
   * throw through getServletResponse.
   */
  private final HttpServletResponse     mResponse;
  /**
   * Code page of the last tag written; null until writeHeader sets it to 0, the page every WBXML
   * document starts on.
   */
  private       Integer                 mCurrentNamespace = null;


  public WbXmlStreamWriter(OutputStream outputStream)
  {
    mOutputStream = outputStream;
    mResponse = null;
  }


  @Inject
  public WbXmlStreamWriter(@Assisted HttpServletResponse servletResponse, @Assisted OutputStream outputStream)
  {
    mOutputStream = outputStream;
    mResponse = servletResponse;
  }


  private HttpServletResponse getServletResponse()
  {
    if (mResponse == null)
    {
      throw new RuntimeException();
    }
    return mResponse;
  }

  @Override
  public void writeTag(int tag)
      throws IOException
  {
    // A tag written before writeHeader is rejected because the current page is still unknown.
    if (mCurrentNamespace == null)
    {
      throw new RuntimeException();
    }

    // The high byte selects the code page; for example 0x0400 + 27 = 0x041B gives page 4 and token
    // 0x1B.
    int namespace = (tag) >> 8;

    // On a page change, write SWITCH_PAGE (0) and the new page, then remember it so later tags on
    // the same page skip the switch.
    if (namespace != mCurrentNamespace)
    {
      mOutputStream.write(0);
      mOutputStream.write(namespace);
      mCurrentNamespace = namespace;
    }
    mOutputStream.write(tag & 0xff);
  }

  @Override
  public void writeEndTag()
      throws IOException
  {
    if (mCurrentNamespace == null)
    {
      throw new RuntimeException();
    }
    mOutputStream.write(1);
  }

  @Override
  public void writeContent(final InputStream inputStream)
      throws IOException
  {
    // OPAQUE token: raw bytes prefixed by their length. This method does not check the namespace.
    mOutputStream.write(195);
    // The input is buffered in full because its length has to be written before its bytes.
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
    IOUtils.copy(inputStream, byteArrayOutputStream);
    writeInt(byteArrayOutputStream.size());
    mOutputStream.write(byteArrayOutputStream.toByteArray());
    mOutputStream.write(1);
  }


  @Override
  public void writeTagWithContent(int tag, String content) throws IOException
  {
    if (mCurrentNamespace == null)
    {
      throw new RuntimeException();
    }

    // Zero bytes are dropped because an inline string (STR_I, token 3) ends at a zero, and an
    // embedded zero would cut the text short.
    byte[] data = content.getBytes("UTF-8");
    byte[] cleanedArray = new byte[data.length];
    int arrayCounter = 0;
    for (int dataCounter = 0; dataCounter < data.length; ++dataCounter)
    {
      if (data[dataCounter] != 0)
      {
        cleanedArray[arrayCounter++] = data[dataCounter];
      }
    }
    // Opens the element with the content flag, then writes the string, its terminator and END, so
    // the element is complete on return.
    writeTag(getTagWithContent(tag));
    mOutputStream.write(3);
    mOutputStream.write(cleanedArray, 0, arrayCounter);
    mOutputStream.write(0);
    mOutputStream.write(1);
  }

  /**
   * Writes a WBXML multi-byte integer: 7 bits per byte, most significant group first, with 0x80
   * set on every byte but the last. For 300 the loop stores 0x2C and then 0x02, and the output is
   * 0x82 0x2C.
   */
  private void writeInt(int length)
      throws IOException
  {
    byte[] buffer = new byte[5];
    int currentIndex = 0;
    int val = length;
    do
    {
      buffer[currentIndex++] = (byte) (val & 0x7F);
      val >>= 7;
    }while (val != 0);

    while (currentIndex > 1)
    {
      mOutputStream.write(0x80 | buffer[--currentIndex]);
    }
    mOutputStream.write(buffer[0]);
  }


  @Override
  public void writeTagWithContentAsString(int tag, InputStream inputStream) throws IOException
  {
    if (mCurrentNamespace == null)
    {
      throw new RuntimeException();
    }

    writeTag(getTagWithContent(tag));
    mOutputStream.write(3);

    int bufferLength = 0;
    while (bufferLength > -1)
    {
      int dimension = 65536;
      byte[] buffer = new byte[dimension];
      // At end of stream read returns -1, so nothing is copied and the loop ends; a read of 0
      // bytes just loops again.
      bufferLength = inputStream.read(buffer);

      int output = 0;
      for (int i = 0; i < bufferLength; i++)
      {
        if (buffer[i] != 0)
        {
          buffer[output++] = buffer[i];
        }
      }
      mOutputStream.write(buffer, 0, output);
    }
    mOutputStream.write(0);
    mOutputStream.write(1);
  }

  @Override
  public void writeTagWithContentAsBase64String(int tag, InputStream inputStream) throws IOException
  {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
    IOUtils.copy(inputStream, byteArrayOutputStream);
    Base64 encoder = new Base64();
    writeTagWithContent(tag, encoder.encodeToString(byteArrayOutputStream.toByteArray()));
    byteArrayOutputStream.close();
  }

  @Override
  public void writeHttpResponseContent(InputStream inputStream) throws IOException
  {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
    IOUtils.copy(inputStream, byteArrayOutputStream);
    mOutputStream.write(byteArrayOutputStream.toByteArray());
    mOutputStream.flush();
  }

  @Override
  public void writeHttpResponseHeader(String headerName, String headerValue) throws IOException
  {
    getServletResponse().setHeader(headerName, headerValue);
  }

  @Override
  public void writeHttpStatusResponse(int errorCode) throws IOException
  {
    // A code other than 200 goes through sendError; 200 only sets the status.
    if (errorCode != 200)
    {
      getServletResponse().sendError(errorCode);
    } else
    {
      getServletResponse().setStatus(200);
    }
  }

  @Override
  public void writeTagWithContent(int tag, final InputStream inputStream) throws IOException
  {
    if (mCurrentNamespace == null)
    {
      throw new RuntimeException();
    }

    // Buffers the whole input so that the opaque data can be prefixed by its length.
    writeTag(getTagWithContent(tag));
    mOutputStream.write(195);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
    IOUtils.copy(inputStream, byteArrayOutputStream);
    writeInt(byteArrayOutputStream.size());
    mOutputStream.write(byteArrayOutputStream.toByteArray());
    mOutputStream.write(1);
  }

  @Override
  public void writeTagWithContent(int tag, int content) throws IOException
  {
    writeTagWithContent(tag, String.valueOf(content));
  }

  @Override
  public void writeTagWithContent(int tag, long content) throws IOException
  {
    writeTagWithContent(tag, String.valueOf(content));
  }

  /**
   * A flag element is written as an empty tag only when true; false writes nothing.
   */
  @Override
  public void writeTag(int tag, boolean content) throws IOException
  {
    if (content)
    {
      writeTag(tag);
    }
  }

  @Override
  public void writeTagWithContent(int tag, boolean content) throws IOException
  {
    writeTagWithContent(tag, content ? 1 : 0);
  }

  /**
   * Opens an element that holds children; the caller must close it with writeEndTag.
   */
  @Override
  public void writeTagWithContent(int tag) throws IOException
  {
    writeTag(getTagWithContent(tag));
  }

  @Override
  public void flush()
      throws IOException
  {
    mOutputStream.flush();
  }

  @Override
  public void writeHeader()
      throws IOException
  {
    // Version, public identifier, charset, and a zero-length string table.
    byte[] header = new byte[4];
    header[0] = 0x03;
    header[1] = 0x01;
    header[2] = 0x6a;
    header[3] = 0x00;
    mOutputStream.write(header);
    mCurrentNamespace = 0;
  }

  @Override
  public void writeTagWithContent(int tag, List<String> contentsList)
      throws IOException
  {
    for (String content : contentsList)
    {
      writeTagWithContent(tag, content);
    }
  }

  @Override
  public OutputStream getOutputStream()
  {
    return mOutputStream;
  }

  @Override
  public void writeMultipart(List<InputStream> inputStreams) throws IOException
  {
    throw new UnsupportedOperationException();
  }


  /**
   * Sets 0x40, the WBXML has-content bit; for example 0x1100 + 10 = 0x110A becomes 0x114A.
   */
  private int getTagWithContent(int tag)
  {
    return tag + 64;
  }

}
