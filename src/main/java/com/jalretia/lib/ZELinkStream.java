/*
 * Frames JSON request and response packets over a socket. A packet is a three-byte version, an int
 * length and a UTF-8 JSON header (writeHeader, readPacket), then any number of data streams, then
 * an int -1 end-of-packet marker (writeEndOfPacket). Each data stream is an int id, an encoding
 * byte and int-length-prefixed chunks ended by a zero length (writeStream, nextDataStream). Three
 * 0xFF bytes in place of a version mean the peer is closing. A reader must drain each data stream
 * before asking for the next, since all share one input stream; readPacket consumes a pending -1
 * itself when nextDataStream has not yet returned null.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.InvalidEOSError;
import com.jalretia.lib.Error.InvalidJSONPacketError;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.InvalidStreamEncodingError;
import com.jalretia.lib.Error.InvalidZEPacketHeaderError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.UnableToCommunicateWithServerError;
import com.jalretia.lib.Error.VersionDiffersError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.JalretiaVersion;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Version;

public class ZELinkStream {
  /**
   * Header of the last packet read; an empty object after a close marker or on a closed socket.
   */
  JSONObject mJSON;
  Socket                    mSocket;
  DataInputStream           mInputStream;
  DataOutputStream          mOutputStream;
  /**
   * True when no end-of-packet marker is pending on input: at start, and after nextDataStream or
   * close has consumed the -1.
   */
  boolean                   mReadEOS;
  boolean                   mServer;
  boolean                   mSkipVersionCheck;
  /**
   * Wall-clock millis of the last successful packet read or write, exposed through
   * getLastActivityTimeStamp.
   */
  long mLastActivity;
  private final ActualClock mClock;

  /**
   * A timeout of 0 makes later reads block without limit; failing to set it is ignored.
   */
  public void clearTimeout() {
    try {
      mSocket.setSoTimeout(0);
    } catch (SocketException ex) {
      // Don't care
    }
  }

  /**
   * Round trip: sends a header-only packet, then readPacket flushes it and blocks on the reply.
   * The reply must carry keep-alive true; a close marker (readPacket false) or any other header
   * throws InvalidJSONPacketError. The reply's end marker is left for the next readPacket.
   */
  public void sendKeepAliveAndReadReply() throws InvalidPacketError {
    this.writeHeader(new JSONObject().put("keep-alive", true));
    this.writeEndOfPacket();
    if (!readPacket()) {
      throw (new InvalidJSONPacketError());
    }

    if (!getJSON().optBoolean("keep-alive", false)) {
      throw new InvalidJSONPacketError();
    }
  }

  /**
   * Reader for one data stream of the current packet; it reads straight from the shared link
   * input, so it must be drained, until read returns 0, before the next nextDataStream call.
   */
  public static class ZEProtocolDataStream {
    int             mId;
    byte            mEncoding;
    boolean         mRead;
    /**
     * Bytes still to read in the current chunk; 0 means the next int on the wire is a chunk
     * length.
     */
    int             mChunkLeft;
    DataInputStream mStream;

    protected ZEProtocolDataStream(
        int id,
        DataInputStream inputStream)
        throws InvalidPacketError {
      try {
        mId = id;
        mRead = false;
        mChunkLeft = 0;
        mStream = inputStream;
        // The stream id was already consumed by nextDataStream; the next byte is the encoding, and
        // only PLAIN_ENCODING is accepted.
        mEncoding = mStream.readByte();

        if (mEncoding != PLAIN_ENCODING) {
          throw new InvalidStreamEncodingError(mEncoding);
        }
      } catch (IOException ex) {
        final InvalidPacketError newEx = new PAPIStreamConnectionError();
        newEx.initCause(ex);
        throw newEx;
      }
    }

    /**
     * Collects the rest of the stream in 4096-byte reads, growing the array each time. A single
     * 5000-byte chunk gives reads of 4096, then 904 (after the zero terminator is seen), then 0,
     * so 5000 bytes. Returns null, not an empty array, when the stream holds no data.
     */
    public byte[] getContent() throws InvalidPacketError {
      byte[] buff = new byte[4096];

      int size = 0;
      byte[] content = null;

      for (;;) {
        int r = read(buff, 4096);

        if (r == 0) {
          break;
        }

        size += r;

        byte[] newContent = new byte[size];
        if (content != null) {
          System.arraycopy(content, 0, newContent, 0, size - r);
        }

        System.arraycopy(buff, 0, newContent, size - r, r);

        content = newContent;
      }

      return content;
    }

    /**
     * Fills data from index 0 with up to size bytes, crossing chunk boundaries; it returns fewer
     * than size only when the zero-length terminator is reached, and 0 on every call after that.
     */
    public int read(byte[] data, int size) throws InvalidPacketError {
      if (mRead) {
        return 0;
      }

      try {
        int read = 0;

        while (size > 0) {
          if (mChunkLeft == 0) {
            int len = mStream.readInt();
            // A zero length ends the stream, which is why the writers never emit an empty chunk.
            if (len == 0) {
              mRead = true;
              break;
            }
            mChunkLeft = len;
          }

          // Reads the smaller of what the caller wants and what the chunk holds: size 4096 with
          // 5000 left reads 4096 and leaves 904.
          int minor = (mChunkLeft > size) ? size : mChunkLeft;

          mStream.readFully(data, read, minor);

          read += minor;
          size -= minor;
          mChunkLeft -= minor;
        }

        return read;
      } catch (IOException ex) {
        final InvalidPacketError newEx = new PAPIStreamConnectionError();
        newEx.initCause(ex);
        throw newEx;
      }
    }

    public boolean isRead() {
      return mRead;
    }
  }

  /**
   * Keeps the version check on.
   */
  public ZELinkStream(
      boolean server,
      Socket stream) throws InvalidPacketError {
    this(server, stream, false);
  }

  public long getLastActivityTimeStamp() {
    return mLastActivity;
  }

  private void renewLastActivity() {
    mLastActivity = System.currentTimeMillis();
  }

  public ZELinkStream(
      boolean server,
      Socket stream,
      boolean skipVersionCheck)
      throws InvalidPacketError {
    // No packet read yet, so no end marker is pending; with no header written, writeEndOfPacket
    // has nothing to close.
    mReadEOS = true;
    mWaitForClose = true;
    mEndOfPacketSent = true;
    mSocket = stream;
    mJSON = null;
    mServer = server;
    mSkipVersionCheck = skipVersionCheck;
    mClock = new ActualClock();
    renewLastActivity();

    try {
      mInputStream = new DataInputStream(mSocket.getInputStream());
      mOutputStream = new DataOutputStream(mSocket.getOutputStream());
    } catch (Exception ex) {
      final InvalidPacketError newEx = new UnableToCommunicateWithServerError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public JSONObject getJSON() {
    return mJSON;
  }

  /**
   * Reads the next packet header into mJSON and returns true; returns false with an empty header
   * if the socket is closed or the peer sent the close marker.
   */
  public boolean readPacket() throws InvalidPacketError {
    try {
      if (mSocket.isClosed()) {
        mJSON = new JSONObject();
        return false;
      }

      // Pushes out any buffered request before blocking on the reply.
      mOutputStream.flush();

      // The previous packet's -1 marker is still unread; anything else there, such as the id of an
      // undrained stream, throws InvalidEOSError.
      if (!mReadEOS) {
        int EOP = mInputStream.readInt();
        if (EOP != -1) {
          throw new InvalidEOSError(EOP);
        }

        mReadEOS = true;
      }

      int major = mInputStream.readUnsignedByte();
      int minor = mInputStream.readUnsignedByte();
      int micro = mInputStream.readUnsignedByte();

      if ((major == 0xFF) && (minor == 0xFF) && (micro == 0xFF)) {
        // The peer has started closing, so close must not wait for its close marker.
        mWaitForClose = false;
        mJSON = new JSONObject();
        return false;
      }

      // A version of 0.0.0 is accepted without comparison.
      final boolean zeroVersion = major == 0 && minor == 0 && micro == 0;
      if (!zeroVersion && !mSkipVersionCheck) {
        JalretiaVersion remoteVersion = new JalretiaVersion(major, minor, micro);
        if (!JalretiaVersion.current.isCompatible(remoteVersion)) {
          throw new VersionDiffersError(
              JalretiaVersion.current.toString(),
              remoteVersion.toString()
          );
        }
      }
      int JSONLen = mInputStream.readInt();
      if (JSONLen < 0) {
        throw new InvalidZEPacketHeaderError(0, JSONLen);
      }

      // Capacity is capped at 4096 so a large declared length allocates nothing up front; data is
      // copied in pieces of at most 4096 bytes.
      ByteArrayOutputStream jsonBuffer = new ByteArrayOutputStream(Math.min(JSONLen, 4096));
      byte[] chunk = new byte[4096];
      int read = 0;
      int tmp;

      while (read < JSONLen) {
        tmp = mInputStream.read(chunk, 0, Math.min(chunk.length, JSONLen - read));
        if (tmp == -1) {
          break;
        }
        jsonBuffer.write(chunk, 0, tmp);
        read += tmp;
      }

      // The input ended early: reports the bytes read against the bytes promised.
      if (read != JSONLen) {
        throw new InvalidZEPacketHeaderError(read, JSONLen);
      }

      mJSON = JSONObject.fromString(new String(jsonBuffer.toByteArray(), "UTF-8"));
      // Header consumed; data streams and the -1 marker now follow.
      mReadEOS = false;
      renewLastActivity();
      return true;
    } catch (JSONException ex) {
      final InvalidPacketError newEx = new InvalidJSONPacketError();
      newEx.initCause(ex);
      throw newEx;
    } catch (IOException ex) {
      final InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Returns the next data stream of the current packet, or null when the -1 end-of-packet marker
   * is read, which also marks it consumed for readPacket.
   */
  public ZEProtocolDataStream nextDataStream() throws InvalidPacketError {
    try {
      final int streamId = mInputStream.readInt();
      renewLastActivity();

      if (streamId == -1) {
        mReadEOS = true;
        return null;
      }

      return new ZEProtocolDataStream(streamId, mInputStream);
    } catch (IOException ex) {
      final InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public void writeHeader(JSONObject json) throws InvalidPacketError {
    writeHeader(json.toString());
  }

  public void writeHeader(String jsonString) throws InvalidPacketError {
    try {
      writeHeader(jsonString.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeHeader(byte[] jsonBuffer) throws InvalidPacketError {
    try {
      // A new packet is open, so the next writeEndOfPacket writes its marker.
      mEndOfPacketSent = false;

      Version jalretiaVersion;
      // Writes a version built from zeros instead of the current one; on the reading side an
      // all-zero version skips the compatibility check.
      if (mSkipVersionCheck) {
        jalretiaVersion = new Version(new int[]{
            0, 0
        });
      } else {
        jalretiaVersion = JalretiaVersion.current;
      }

      mOutputStream.writeByte(jalretiaVersion.getMajor());
      mOutputStream.writeByte(jalretiaVersion.getMinor());
      mOutputStream.writeByte(jalretiaVersion.getMicro());

      mOutputStream.writeInt(jsonBuffer.length);

      mOutputStream.write(jsonBuffer);
      renewLastActivity();
    } catch (IOException ex) {
      final InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Copies istream to the link as chunks of at most 4096 bytes, each prefixed by its length, then
   * the zero terminator; istream is read to its end but not closed here.
   */
  public void writeStream(
      int streamId,
      InputStream istream)
      throws InvalidPacketError {
    try {
      mOutputStream.writeInt(streamId);
      mOutputStream.writeByte(PLAIN_ENCODING);

      byte[] buffer = new byte[4096];

      for (; ; ) {
        int read = istream.read(buffer, 0, 4096);
        if (read == -1) {
          break;
        }

        mOutputStream.writeInt(read);
        mOutputStream.write(buffer, 0, read);
      }

      mOutputStream.writeInt(0);
      renewLastActivity();
    } catch (IOException ex) {
      final InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * A non-empty array goes out as a single chunk.
   */
  public void writeStream(
      int streamId,
      byte[] content)
      throws InvalidPacketError {
    try {
      mOutputStream.writeInt(streamId);
      mOutputStream.writeByte(PLAIN_ENCODING);

      // An empty array gets no chunk, since a zero length would read as the terminator; only the
      // id, encoding byte and terminator go out.
      if (content.length > 0) {
        mOutputStream.writeInt(content.length);
        mOutputStream.write(content, 0, content.length);
      }

      mOutputStream.writeInt(0);

      renewLastActivity();
    } catch (IOException ex) {
      final InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }


  private boolean mEndOfPacketSent;

  /**
   * Writes the -1 marker at most once per header; repeated calls, or a call before any header,
   * write nothing.
   */
  public void writeEndOfPacket() throws InvalidPacketError {
    if (mEndOfPacketSent) {
      return;
    }

    try {
      mEndOfPacketSent = true;
      mOutputStream.writeInt(-1);
      renewLastActivity();
    } catch (IOException ex) {
      final InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public void flush() throws InvalidPacketError {
    try {
      mOutputStream.flush();
    } catch (IOException ex) {
      final InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public boolean isClosed() {
    return mSocket.isClosed();
  }

  /**
   * Closes in steps: reads a pending end marker, sends the three 0xFF close bytes, waits for the
   * peer's three unless the peer closed first, discards input already available, flushes and
   * closes the socket. Mismatched markers are only logged; any exception still closes the socket.
   */
  public void close() {
    try {
      if (mSocket.isClosed()) {
        return;
      }

      if (!mReadEOS) {
        int EOP = mInputStream.readInt();
        if (EOP != -1) {
          ZELog.core.debug("Invalid EOS: " + Integer.toHexString(EOP));
        }
        mReadEOS = false;
      }

      mOutputStream.writeByte(255);
      mOutputStream.writeByte(255);
      mOutputStream.writeByte(255);

      if (mWaitForClose) {
        int endOfPacket1 = mInputStream.readUnsignedByte();
        int endOfPacket2 = mInputStream.readUnsignedByte();
        int endOfPacket3 = mInputStream.readUnsignedByte();

        if (!((endOfPacket1 == 0xFF) &&
              (endOfPacket2 == 0xFF) &&
              (endOfPacket3 == 0xFF))) {
          ZELog.core.debug("Invalid End Of Packet");
        }
      }
      mInputStream.skipBytes(mInputStream.available());

      flush();

      mSocket.close();
    } catch (Exception ex) {
      try {
        mSocket.close();
      } catch (IOException ignored) {
      }
    }
  }

  ZEProtocolDataStream mLastStream   = null;
  boolean              mWaitForClose = true;

  /**
   * The reader accepts only PLAIN_ENCODING; a stream marked GZIP_ENCODING is rejected by
   * ZEProtocolDataStream.
   */
  public static final byte PLAIN_ENCODING = 0x40;
  public static final byte GZIP_ENCODING  = 0x41;
  /**
   * Equals -1 as an int, the same value used as the end-of-packet marker.
   */
  public static final int  EOF_OF_STREAM  = 0xFFFFFFFF;
}
