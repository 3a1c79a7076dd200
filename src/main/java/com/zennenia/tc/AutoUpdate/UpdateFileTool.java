/*
 * Wraps java.io readers, writers and streams and NIO file channels so that each IOException
 * becomes an UpdateException whose localized message names the file involved. The file also has
 * helpers that create a file or a directory tree. FileChannelEx takes its channel from an open
 * stream wrapper, and transferFrom copies a whole input channel into an output channel. Each
 * wrapper is closed through its own close method by whoever created it.
 */
package com.zennenia.tc.AutoUpdate;

import com.zennenia.tc.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;

public class UpdateFileTool
{
  /**
   * Reads text lines from a file in a given charset. A missing or unopenable file is reported as
   * an UpdateException from the constructor.
   */
  public static class BufferedReaderEx
  {
    private BufferedReader reader;
    private File associatedFile;

    public BufferedReaderEx(File file, String charset) throws UpdateException
    {
      associatedFile = file;
      try
      {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(associatedFile), charset));
      }
      catch (UnsupportedEncodingException ex)
      {
        Common.logException(ex);
      }
      catch (FileNotFoundException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.NotExist", associatedFile.getAbsolutePath()));
      }
    }

    public BufferedReaderEx(String fileName, String charset) throws UpdateException
    {
      this(new File(fileName), charset);
    }

    /**
     * Returns null at end of file, as BufferedReader.readLine does.
     */
    public String readLine() throws UpdateException
    {
      try
      {
        return reader.readLine();
      }
      catch (IOException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Read", associatedFile.getAbsolutePath()));
      }
    }

    public void close() throws UpdateException
    {
      try
      {
        reader.close();
      }
      catch (IOException ex)
      {
        throw new UpdateException(ex, Common.getStr("AutoUpdate.Error.FileTool.File.Close", associatedFile.getAbsolutePath()));
      }
    }
  }

  /**
   * With append false the target is truncated; with append true it is extended. FileOutputStream
   * creates the file if it does not exist.
   */
  public static class BufferedWriterEx
  {
    private BufferedWriter writer;
    private File associatedFile;

    public BufferedWriterEx(File file, String charset, boolean append) throws UpdateException
    {
      associatedFile = file;
      try
      {
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(associatedFile, append), charset));
      }
      catch (UnsupportedEncodingException ex)
      {
        Common.logException(ex);
      }
      catch (FileNotFoundException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.NotExist", associatedFile.getAbsolutePath()));
      }
    }

    public BufferedWriterEx(String fileName, String charset, boolean append) throws UpdateException
    {
      this(new File(fileName), charset, append);
    }

    /**
     * Output is buffered, so text reaches the file only on a flush or on close.
     */
    public void write(String str) throws UpdateException
    {
      try
      {
        writer.write(str);
      }
      catch (IOException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Write", associatedFile.getAbsolutePath()));
      }
    }

    public void newLine() throws UpdateException
    {
      // Goes through write, so a failure here reports the same write error message.
      write(System.getProperty("line.separator"));
    }

    public void close() throws UpdateException
    {
      try
      {
        writer.close();
      }
      catch (IOException ex)
      {
        throw new UpdateException(ex, Common.getStr("AutoUpdate.Error.FileTool.File.Close", associatedFile.getAbsolutePath()));
      }
    }
  }

  public static class FileOutputStreamEx
  {
    private FileOutputStream fos;
    private File associatedFile;

    /**
     * Unlike BufferedWriterEx, this wrapper requires an existing regular file, so call createFile
     * first for a new target. A FileNotFoundException can still occur after these checks, for
     * example when access is denied, and it is reported with the same not-exist message.
     */
    public FileOutputStreamEx(File file, boolean append) throws UpdateException
    {
      if (!file.exists())
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.NotExist", file.getAbsolutePath()));
      }
      else if (file.isDirectory())
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.IsNotFileButDirectory", file.getAbsolutePath()));
      }
      associatedFile = file;
      try
      {
        fos = new FileOutputStream(file, append);
      }
      catch (FileNotFoundException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.NotExist", associatedFile.getAbsolutePath()));
      }
    }

    public FileOutputStreamEx(String fileName, boolean append) throws UpdateException
    {
      this(new File(fileName), append);
    }

    /**
     * FileChannelEx uses this to obtain the stream's channel.
     */
    public FileOutputStream getFileOutputStream()
    {
      return fos;
    }

    public File getAssociatedFile()
    {
      return associatedFile;
    }

    public void write(byte[] data) throws UpdateException
    {
      try
      {
        fos.write(data);
      }
      catch(IOException e)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Write", associatedFile.getAbsolutePath()));
      }
    }

    public void close() throws UpdateException
    {
      try
      {
        fos.close();
      }
      catch(IOException ex)
      {
        throw new UpdateException(ex, Common.getStr("AutoUpdate.Error.FileTool.File.Close", associatedFile.getAbsolutePath()));
      }
    }
  }

  /**
   * Uses the same existence and directory checks as FileOutputStreamEx, but for reading.
   */
  public static class FileInputStreamEx
  {
    private FileInputStream fis;
    private File associatedFile;

    public FileInputStreamEx(File file) throws UpdateException
    {
      if (!file.exists())
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.NotExist", file.getAbsolutePath()));
      }
      else if (file.isDirectory())
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.IsNotFileButDirectory", file.getAbsolutePath()));
      }
      associatedFile = file;
      try
      {
        fis = new FileInputStream(file);
      }
      catch (FileNotFoundException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.NotExist", associatedFile.getAbsolutePath()));
      }
    }

    public FileInputStreamEx(String fileName) throws UpdateException
    {
      this(new File(fileName));
    }

    public FileInputStream getFileInputStream()
    {
      return fis;
    }

    public File getAssociatedFile()
    {
      return associatedFile;
    }

    /**
     * Returns the count of bytes read, or -1 at end of stream, as FileInputStream does.
     */
    public int read(byte[] data, int offset, int length) throws UpdateException
    {
      try
      {
        return fis.read(data, offset, length);
      }
      catch(IOException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Read", associatedFile.getAbsolutePath()));
      }
    }

    public int read(byte[] data) throws UpdateException
    {
      try
      {
        return fis.read(data);
      }
      catch(IOException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Read", associatedFile.getAbsolutePath()));
      }
    }

    public void close() throws UpdateException
    {
      try
      {
        fis.close();
      }
      catch(IOException ex)
      {
        throw new UpdateException(ex, Common.getStr("AutoUpdate.Error.FileTool.File.Close", associatedFile.getAbsolutePath()));
      }
    }
  }

  public static class FileChannelEx
  {
    private FileChannel channel;
    private File associatedFile;
    /**
     * Records which kind of stream the channel came from, so transferFrom can check that the copy
     * runs from input to output.
     */
    private Direction dir;

    private static enum Direction { IN, OUT };

    public FileChannelEx(UpdateFileTool.FileInputStreamEx fis)
    {
      dir = Direction.IN;
      associatedFile = fis.getAssociatedFile();
      channel = fis.getFileInputStream().getChannel();
    }

    public FileChannelEx(UpdateFileTool.FileOutputStreamEx fos)
    {
      dir = Direction.OUT;
      associatedFile = fos.getAssociatedFile();
      channel = fos.getFileOutputStream().getChannel();
    }

    public Direction getDir()
    {
      return dir;
    }

    public FileChannel getFileChannel()
    {
      return channel;
    }

    public File getAssociatedFile()
    {
      return associatedFile;
    }

    /**
     * Throws before copying if the source was not built from an input stream or this channel was
     * not built from an output stream.
     */
    public void transferFrom(UpdateFileTool.FileChannelEx source) throws UpdateException
    {
      if (source.getDir() != Direction.IN)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Channel.IsNotInput", source.getAssociatedFile().getAbsolutePath()));
      }
      if (this.dir != Direction.OUT)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Channel.IsNotOutput", associatedFile.getAbsolutePath()));
      }
      try
      {
        // Writes from position 0 of this channel, asking for as many bytes as the source file
        // holds. Reading starts at the source channel's current position.
        this.channel.transferFrom(source.getFileChannel(), 0, source.getFileChannel().size());
      }
      catch (IOException ex)
      {
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Channel.Transfer", source.getAssociatedFile().getAbsolutePath(), associatedFile.getAbsolutePath()));
      }
    }

    public void close() throws UpdateException
    {
      try
      {
        channel.close();
      }
      catch(IOException ex)
      {
        throw new UpdateException(ex, Common.getStr("AutoUpdate.Error.FileTool.File.Close", associatedFile.getAbsolutePath()));
      }
    }
  }

  /**
   * A path that already exists returns silently. A false result from createNewFile means the path
   * appeared between the check and the create. A missing parent directory surfaces as an
   * IOException.
   */
  public static void createFile(File file) throws UpdateException
  {
    if (file.exists())
      return;
    try
    {
      boolean result = file.createNewFile();
      if (!result)
        throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Create.AlreadyExist", file.getAbsolutePath()));
    }
    catch (IOException ex)
    {
      throw new UpdateException(ex, Common.getStr("AutoUpdate.Error.FileTool.File.Create", file.getAbsolutePath()));
    }
  }

  public static void createFile(String fileName) throws UpdateException
  {
    createFile(new File(fileName));
  }

  /**
   * mkdirs also creates missing parent directories. Any existing path, even a regular file,
   * returns without error.
   */
  public static void createDir(File dir) throws UpdateException
  {
    if (dir.exists())
      return;
    boolean result = dir.mkdirs();
    if (!result)
    {
      throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.Dir.Create", dir.getAbsolutePath()));
    }
  }

  public static void createDir(String dirName) throws UpdateException
  {
    createDir(new File(dirName));
  }
}
