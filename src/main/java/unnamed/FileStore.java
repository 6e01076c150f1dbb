/*
 * Opens one file through the JSR-75 FileConnection API and reads or appends bytes, with mode
 * holding the Connector access value (1 READ, 2 WRITE, 3 READ_WRITE). readBytes keeps a single
 * sequential input stream and its position between calls, skipping forward and reopening only to
 * go back. write opens a new output stream at the recorded fileSize and refreshes the size
 * afterwards, so successive writes append. close2 releases both and leaves the object unusable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileStore
{
  FileConnection connection;
  /**
   * Size in bytes as last read from the connection; in WRITE mode it stays 0 until a write
   * succeeds.
   */
  long fileSize;
  private int mode;
  private InputStream input;
  /**
   * Number of bytes consumed from input so far.
   */
  private long readPos = 0L;

  public FileStore(String path, int accessMode)
    throws Exception
  {
    this.mode = accessMode;
    try
    {
      this.connection = ((FileConnection)Connector.open(path, this.mode));
      // READ refuses a missing file and READ_WRITE creates it; both record fileSize. In WRITE mode
      // fileSize stays 0, so write() starts at offset 0.
      switch (this.mode)
      {
      case 1:
      case 3:
        if (!this.connection.exists())
        {
          if (this.mode == 1)
          {
            this.connection.close();
            this.connection = null;
            throw new Exception("文件不存在。" + path);
          }
          this.connection.create();
        }
        else if (this.mode == 3 && !this.connection.canWrite())
          this.connection.setWritable(true);
        this.fileSize = this.connection.fileSize();
        return;
      case 2:
      }
	  
    }
    catch (Exception e)
    {
      // Any failure closes a half-opened connection before the exception is rethrown to the
      // caller.
      if (this.connection != null)
      {
        try
        {
          this.connection.close();
        } catch (Exception e2) {
        }
        this.connection = null;
      }
      throw e;
    }
  }

  /**
   * Opens a separate stream on each call that readBytes does not track; returns null in WRITE mode
   * or if opening fails.
   */
  public final DataInputStream openDataInput()
  {
    DataInputStream dis = null;
    if (this.mode != 2)
    {
      try
      {
        dis = this.connection.openDataInputStream();
      } catch (Exception e) {
      }
    }
    return dis;
  }

  public final byte[] readBytes(long offset, int size)
  {
    byte[] data = null;
    if ((this.connection != null) && (this.mode != 2))
    {
      if (this.input == null)
      {
        try
        {
          this.input = this.connection.openInputStream();
          this.readPos = 0L;
        } catch (Exception e) {
        }
      }
      // The stream cannot go back, so an earlier offset reopens it at 0; e.g. reading offset 50
      // after readPos reached 80 reopens and then skips 50.
      if (offset < this.readPos)
      {
        try
        {
          this.input.close();
          this.input = null;
        } catch (Exception e) {
        }
        try {
          this.input = this.connection.openInputStream();
          this.readPos = 0L;
        } catch (Exception e) {
        }
      }
      // An offset at or past the end returns null, and a read past the end is clamped: fileSize
      // 100, offset 90, size 20 reads 10 bytes.
      if (offset < this.fileSize)
      {
        if (offset + size > this.fileSize)
        {
          size = (int)(this.fileSize - offset);
        }
        try
        {
          while (this.readPos < offset)
          {
            long skipped = this.input.skip(offset - this.readPos);
            // skip may move less than asked; a skip of 0 counts as failure and the call returns
            // null.
            if (skipped <= 0)
              throw new Exception();
            this.readPos += skipped;
          }
          this.readPos = offset;
          int count = 0;
          data = new byte[size];
          // Reads at most 1024 bytes per call; if the stream ends early the loop stops and the
          // tail of data stays zero.
          while (count < size)
          {
            int readSize;
            if (size - count <= 1024)
            {
              readSize = this.input.read(data, count, size - count);
            }
            else
            {
              readSize = this.input.read(data, count, 1024);
            }
            if (readSize == -1)
              break;
            count += readSize;
          }
          this.readPos += count;
        }
        catch (Exception e)
        {
          data = null;
        }
      }
    }
    return data;
  }

  public final boolean write(byte[] data)
  {
    return writeAt(data, this.fileSize);
  }

  private boolean writeAt(byte[] data, long offset)
  {
    boolean success = false;
    if ((this.connection != null) && (this.mode != 1))
    {
      OutputStream os = null;
      try
      {
        os = this.connection.openOutputStream(offset);
        int len = 1024;
        int totalLen = data.length;
        int writeCount = 0;
        // Writes in 1024-byte pieces with the last one shortened: 2500 bytes go out as 1024, 1024
        // and 452. Empty data writes nothing but still reports success.
        while (writeCount < totalLen)
        {
          if (writeCount + len >= totalLen)
            len = totalLen - writeCount;
          os.write(data, writeCount, len);
          writeCount += len;
        }
        os.close();
        os = null;
        this.fileSize = this.connection.fileSize();
        success = true;
      }
      catch (Exception e)
      {
        if (os != null)
        {
          try
          {
            os.close();
          } catch (Exception e2) {
          }
        }
      }
    }
    return success;
  }

  /**
   * Close failures are ignored and both references are cleared regardless, so later reads return
   * null and writes false.
   */
  public final void close2()
  {
    try
    {
      if (this.input != null)
        this.input.close();
    }
    catch (Exception e) {
    }
    try
    {
      if (this.connection != null)
        this.connection.close();
    }
    catch (Exception e) {
    }
    this.connection = null;
    this.input = null;
  }
}
