/*
 * Provides a byte ring buffer shared by a producer that writes through getOutputStream and a
 * consumer that reads through getInputStream, usually on separate threads. Both inner streams lock
 * on the outer instance, so each change to readPos, writePos and markPos happens under one
 * monitor. When there is no data or no room, blocking calls leave the lock and sleep sleepMillis
 * before they retry. The reader reports end of stream only after the output is closed and every
 * byte has been drained. Closing the input makes later writes and flushes fail. Bytes from markPos
 * up to readPos are kept so that reset can rewind over them.
 */
package app.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public class CircularByteBuffer {
  private static final Logger LOGGER = Logger.getLogger(CircularByteBuffer.class.getName());

  /**
   * getFreeSpace leaves one slot unused, so readPos == writePos means empty rather than full.
   */
  protected byte[] buffer;
  /**
   * Start of the bytes kept for reset. Free space is counted up to here rather than up to readPos,
   * so writers do not overwrite marked bytes.
   */
  protected volatile int markPos = 0;
  protected volatile int markLimit = 0;
  protected volatile int readPos = 0;
  protected volatile int writePos = 0;
  /**
   * Set only by the size -1 constructor. When set, writes double the array instead of waiting for
   * room.
   */
  protected volatile boolean growable = false;
  /**
   * When false, a write that does not fit throws IOException instead of sleeping.
   */
  protected boolean blocking = true;

  protected InputStream inputStream = new CircularInputStream();
  protected boolean inputClosed = false;
  protected OutputStream outputStream = new CircularOutputStream();
  protected boolean outputClosed = false;

  /**
   * Polling interval in milliseconds for every blocking retry loop below.
   */
  private int sleepMillis = 10;

  protected class CircularInputStream extends InputStream {

    public int available() throws IOException {
      synchronized (CircularByteBuffer.this) {
        if (inputClosed) {
          throw new IOException("InputStream has been closed, it is not ready.");
        }
        return getReadableCount();
      }
    }

    public void close() throws IOException {
      synchronized (CircularByteBuffer.this) {
        inputClosed = true;
      }
    }

    public void mark(int readLimit) {
      synchronized (CircularByteBuffer.this) {
        // The mark is taken only when readLimit is below length - 1, so the kept bytes fit without
        // filling the ring. Otherwise the call does nothing and any earlier mark stays.
        if (buffer.length - 1 > readLimit) {
          markLimit = readLimit;
          markPos = readPos;
        }
      }
    }

    public boolean markSupported() {
      return true;
    }

    /**
     * Polls until a byte is readable and returns it as 0..255. Returns -1 only once the output is
     * closed and nothing remains.
     */
    public int read() throws IOException {

      while (true) {
        synchronized (CircularByteBuffer.this) {
          if (inputClosed) {
            throw new IOException(
                "InputStream has been closed; "
                    + "cannot read from a closed InputStream.");
          }
          if (getReadableCount() > 0) {
            // The mask turns a stored 0xFF into 255 instead of -1, which callers would take as end
            // of stream.
            int ret = buffer[readPos] & 0xFF;
            readPos++;
            if (readPos == buffer.length) {
              readPos = 0;
            }
            // Each read may drop the mark once markLimit bytes have passed it, which frees that
            // space for writers.
            expireMark();
            return ret;
          } else {
            if (outputClosed) { // only return when the input stream is
              // empty, and the output is closed
              return -1;
            }
          }
        }
        // The sleep runs outside the synchronized block, so the writer can take the lock in the
        // meantime. An interrupt surfaces as InterruptedIOException.
        try {
          Thread.sleep(sleepMillis);
        } catch (Exception e) {
          throw new InterruptedIOException("Blocking read operation interrupted.");
        }
      }
    }

    public int read(byte[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
    }

    /**
     * Returns as soon as any data is readable, with at most size bytes and without waiting to fill
     * the request. The data may wrap past the array end, so up to two arraycopy calls are made.
     * Example: length 8, readPos 6, writePos 3 gives 5 readable bytes; size 4 copies 2 bytes from
     * 6..7 and 2 bytes from 0..1, leaving readPos 2.
     */
    public int read(byte[] destbuf, int start, int size) throws IOException {

      while (true) {
        synchronized (CircularByteBuffer.this) {
          if (inputClosed) {
            throw new InterruptedIOException(
                "InputStream has been closed; "
                    + "cannot read from a closed InputStream.");
          }
          int read = getReadableCount();
          if (read > 0) {
            read = Math.min(size, read);
            int length1 = Math.min(read, buffer.length - readPos);
            int length2 = read - length1;

            System.arraycopy(buffer, readPos, destbuf, start, length1);
            if (length2 > 0) {
              System.arraycopy(buffer, 0, destbuf, start + length1, length2);
              readPos = length2;
            } else {
              readPos += read;
            }
            // length1 can end exactly at the array end, so the position wraps to 0.
            if (readPos == buffer.length) {
              readPos = 0;
            }

            expireMark();
            return read;
          } else {
            if (outputClosed) {
              return -1;
            }
          }
        }
        try {
          Thread.sleep(sleepMillis);
        } catch (Exception e) {
          throw new InterruptedIOException("Blocking read operation interrupted.");
        }
      }
    }

    public void reset() throws IOException {
      synchronized (CircularByteBuffer.this) {
        if (inputClosed) {
          throw new IOException(
              "InputStream has been closed; " + "cannot reset a closed InputStream.");
        }
        // If the mark has expired, markPos already equals the readPos at the time of expiry.
        readPos = markPos;
      }
    }

    /**
     * Moves readPos the same way read does but copies nothing. Returns 0 rather than -1 at end of
     * stream, and waits while the buffer is empty and the output is still open.
     */
    public long skip(long numBytes) throws IOException, IllegalArgumentException {

      while (true) {
        synchronized (CircularByteBuffer.this) {
          if (inputClosed) {
            throw new IOException(
                "InputStream has been closed; "
                    + "cannot skip bytes on a closed InputStream.");
          }
          int read = getReadableCount();
          if (read > 0) {
            read = (int) Math.min(numBytes, read);
            int length1 = Math.min(read, buffer.length - readPos);
            int length2 = read - length1;

            if (length2 > 0) {
              readPos = length2;
            } else {
              readPos += read;
            }
            if (readPos == buffer.length) {
              readPos = 0;
            }

            expireMark();
            return read;
          } else {
            if (outputClosed) {
              return 0;
            }
          }
        }
        try {
          Thread.sleep(sleepMillis);
        } catch (Exception e) {
          throw new InterruptedIOException("Blocking read operation interrupted.");
        }
      }
    }
  }

  protected class CircularOutputStream extends OutputStream {
    /**
     * A repeated close skips flush, which would throw once outputClosed is set.
     */
    public void close() throws IOException {
      synchronized (CircularByteBuffer.this) {
        if (!outputClosed) {
          flush();
        }
        outputClosed = true;
      }
    }

    /**
     * Bytes go straight into the ring, so flush only checks that both ends are still open.
     */
    public void flush() throws IOException {

      if (outputClosed) {
        throw new IOException(
            "OutputStream has been closed; " + "cannot flush a closed OutputStream.");
      }
      if (inputClosed) {
        throw new IOException("Buffer closed by inputStream; cannot flush.");
      }
    }

    /**
     * A growable buffer doubles until one byte fits, and a non-blocking buffer throws when full.
     * Otherwise the loop sleeps and retries until the reader frees a slot.
     */
    public void write(int value) throws IOException {

      boolean done = false;

      while (!done) {
        synchronized (CircularByteBuffer.this) {
          if (outputClosed) {
            throw new IOException(
                "OutputStream has been closed; "
                    + "cannot write to a closed OutputStream.");
          }
          if (inputClosed) {
            throw new IOException(
                "Buffer closed by InputStream; " + "cannot write to a closed buffer.");
          }
          int space = getFreeSpace();
          if (growable) {
            while (space < 1) {
              grow();
              space = getFreeSpace();
            }
          }
          if (!blocking) {
            if (space < 1) {
              throw new IOException("CircularByteBuffer is full; cannot write 1 byte");
            }
          }
          if (space > 0) {
            buffer[writePos] = (byte) (value & 0xFF);
            writePos++;
            if (writePos == buffer.length) {
              writePos = 0;
            }
            done = true;
          }
        }
        if (!done) {
          try {
            Thread.sleep(sleepMillis);
          } catch (Exception e) {
            throw new InterruptedIOException("Waiting for available space in buffer interrupted.");
          }
        }
      }
    }

    public void write(byte[] source) throws IOException {
      this.write(source, 0, source.length);
    }

    /**
     * Loops until size reaches 0 and writes whatever fits on each pass. A growable buffer first
     * doubles until the whole remainder fits. A non-blocking buffer throws unless the remainder
     * fits at once, so it never writes part of the data and then fails.
     */
    public void write(byte[] source, int start, int size) throws IOException {
      while (size > 0) {
        synchronized (CircularByteBuffer.this) {
          if (outputClosed) {
            throw new InterruptedIOException(
                "OutputStream has been closed; "
                    + "cannot write to a closed OutputStream.");
          }
          if (inputClosed) {
            throw new InterruptedIOException(
                "Buffer closed by InputStream; " + "cannot write to a closed buffer.");
          }
          int space = getFreeSpace();
          if (growable) {
            while (space < size) {
              grow();
              space = getFreeSpace();
            }
          }
          if (!blocking) {
            if (space < size) {
              throw new IOException(
                  "CircularByteBuffer is full; cannot write " + size + " bytes");
            }
          }
          space = Math.min(size, space);
          // length1 fills up to the array end and length2 continues from index 0.
          int length1 = Math.min(space, buffer.length - writePos);
          int length2 = Math.min(space - length1, (buffer.length - markPos) - 1);
          int written = length1 + length2;

          if (length1 > 0) {
            System.arraycopy(source, start, buffer, writePos, length1);
          }
          if (length2 > 0) {
            System.arraycopy(source, start + length1, buffer, 0, length2);
            writePos = length2;
          } else {
            writePos += written;
          }
          if (writePos == buffer.length) {
            writePos = 0;
          }
          // Leftover bytes stay in the source and wait for the reader to free space on the next
          // pass.
          start += written;
          size -= written;
        }
        if (size > 0) {
          try {
            Thread.sleep(sleepMillis);
          } catch (Exception e) {
            throw new InterruptedIOException("Waiting for available space in buffer interrupted.");
          }
        }
      }
    }
  }

  /**
   * Blocking buffer of 1024 bytes with a fixed size.
   */
  public CircularByteBuffer() {
    this(1024, true);
  }

  /**
   * A size of -1 selects a growable buffer that starts at 1024 bytes. Any other size is fixed.
   */
  public CircularByteBuffer(int size, boolean blocking) {
    if (size == -1) {
      buffer = new byte[1024];
      growable = true;
    } else {
      buffer = new byte[size];
    }
    this.blocking = blocking;
  }

  /**
   * Forward distance from readPos to writePos around the ring. Example: length 8, readPos 2,
   * writePos 5 gives 5 - 2 = 3; readPos 6, writePos 3 gives 8 - 3 = 5; equal positions give 0.
   */
  private int getReadableCount() {
    int first = readPos > writePos ? buffer.length : writePos;
    int second = readPos > writePos ? readPos - writePos : readPos;
    return first - second;
  }

  /**
   * With markLimit 0, as after construction or after an expiry, every read moves markPos along
   * with readPos.
   */
  private void expireMark() {
    if (getBytesSinceMark() >= markLimit) {
      markPos = readPos;
      markLimit = 0;
    }
  }

  /**
   * Uses the same wrap formula as getReadableCount, measured from markPos forward to readPos.
   */
  private int getBytesSinceMark() {
    int first = markPos > readPos ? buffer.length : readPos;
    int second = markPos > readPos ? markPos - readPos : markPos;
    return first - second;
  }

  /**
   * Doubles the array and copies the kept region from markPos to writePos to index 0, unwrapping
   * it, so that markPos becomes 0 and the other positions keep their offsets. Example: length 4,
   * markPos 3, readPos 0, writePos 1 gives read 1 and unread 1; index 3 then index 0 land at 0..1,
   * leaving readPos 1 and writePos 2.
   */
  private void grow() {

    int newSize = buffer.length * 2;
    byte[] newBuffer = new byte[newSize];
    // Both offsets depend on the old length and positions, so they are taken before buffer is
    // replaced.
    int read = getBytesSinceMark();
    int unread = getReadableCount();

    if (markPos <= writePos) {
      int len = writePos - markPos;
      System.arraycopy(buffer, markPos, newBuffer, 0, len);
    } else {
      int len1 = buffer.length - markPos;
      System.arraycopy(buffer, markPos, newBuffer, 0, len1);
      int len2 = writePos;
      System.arraycopy(buffer, 0, newBuffer, len1, len2);
    }

    buffer = newBuffer;
    markPos = 0;
    readPos = read;
    writePos = readPos + unread;
  }

  /**
   * Counts from writePos forward to markPos, minus the one slot kept empty. Example: length 8,
   * markPos 2, writePos 5 gives 7 - 3 = 4.
   */
  private int getFreeSpace() {
    if (writePos < markPos) {
      return markPos - writePos - 1;
    } else {
      return (buffer.length - 1) - (writePos - markPos);
    }
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  /**
   * The lock keeps the positions from changing while they are read.
   */
  public int getAvailableSpace() {
    synchronized (this) {
      return getFreeSpace();
    }
  }
}
