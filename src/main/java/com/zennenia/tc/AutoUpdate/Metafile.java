/*
 * Reads the server's list of file entries (name, size, 16-byte MD5, flags) and decides for each
 * entry whether its local copy under the installation directory must be replaced. deserialize
 * builds the entries and rejects any name that resolves outside that directory. analyze then
 * checks the local file: first its existence, then its size, and then the MD5 of its contents.
 * Call analyze before getNeedUpdate, or the answer is just the initial true.
 */
package com.zennenia.tc.AutoUpdate;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Metafile
{
  private String name;
  private int size;
  private byte[] md5;
  private int flags;
  /**
   * Starts true, so an entry that analyze never checked reports that it needs an update.
   */
  private boolean needUpdate = true;

  private void setName(String name)
  {
    this.name = name;
  }

  private void setSize(int size)
  {
    this.size = size;
  }

  private void setMd5(byte[] md5)
  {
    this.md5 = md5;
  }

  private void setFlags(int flags)
  {
    this.flags = flags;
  }

  public int getFlags()
  {
    return flags;
  }

  public static ArrayList<Metafile> deserialize(Message buffer) throws UpdateException
  {
    // Parsing starts at offset 4, so the first four bytes of the message are never read as entry
    // fields.
    buffer.setPosition(4);
    ArrayList<Metafile> result = new ArrayList<Metafile>();
    try
    {
      // Fields are read in a fixed order: string, int, 16 bytes, int. A truncated last entry
      // raises EndOfBufferException, which becomes an UpdateException below.
      while (buffer.getPosition() < buffer.getMsgLen())
      {
        Metafile file = new Metafile();
        String name = buffer.extractStr();
        // One bad name aborts the whole list, not just that entry.
        if (!isInsideInstallationDir(name))
          throw new UpdateException(Common.getStr("AutoUpdate.Error.Deserialize"));
        file.setName(name);
        file.setSize(buffer.extractInt());
        file.setMd5(buffer.extractBin(16));
        file.setFlags(buffer.extractInt());

        result.add(file);
      }
    }
    catch (Message.EndOfBufferException ex)
    {
      throw new UpdateException(ex, Common.getStr("AutoUpdate.Error.Deserialize"));
    }
    return result;
  }

  /**
   * Compares canonical paths, which resolve ".." segments. For example, with installation dir
   * /opt/app, the name "../x" becomes /opt/x, which lacks the prefix /opt/app/, so the result is
   * false. A null name or an IOException also gives false.
   */
  private static boolean isInsideInstallationDir(String name) throws UpdateException
  {
    if (name == null)
      return false;
    String installationPath = Updater.getInstallationDir();
    try
    {
      String base = new File(installationPath + File.separator).getCanonicalPath();
      String target = new File(installationPath + File.separator + name).getCanonicalPath();
      // The trailing separator keeps a sibling such as /opt/app2/x from matching the base
      // /opt/app.
      String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(basePrefix);
    }
    catch (IOException ex)
    {
      return false;
    }
  }

  public void analyze(boolean serverInstalled) throws UpdateException
  {   
    if (((flags & 0x01) == 1) && (!serverInstalled)) //If the file is only used on the server and the server isn't installed
    {
      needUpdate = false;
      return;
    }
    String installationPath = Updater.getInstallationDir();
    File file = new File(installationPath + File.separator + name);
    if (!file.exists())
    {
      needUpdate = true;
    }
    else
    {
      int fileSize = 0;
      if (file.isDirectory())
      {
        needUpdate = false;
        return;
      }
      else if (file.isFile())
      {
        // The length is cast to int to match the int size read from the message.
        fileSize = (int)file.length();
        // A size mismatch decides without hashing, so the file is read only when the sizes agree.
        if (size != fileSize)
          needUpdate = true;
        else
        {
          UpdateFileTool.FileInputStreamEx input = new UpdateFileTool.FileInputStreamEx(file);
          int bytesRead = 0;
          byte[] buffer = new byte[1024];
          MessageDigest fileMd5Digest = null;
          try
          {
            fileMd5Digest = MessageDigest.getInstance("MD5");
          }
          catch (NoSuchAlgorithmException ex)
          {
            Common.fatalErrorNoOwner("Could not create Md5 digest");
          }
          // Reads 1024-byte chunks until read returns -1. Reads that return zero bytes add nothing
          // to the digest.
          while (bytesRead != -1)
          {
            bytesRead = input.read(buffer);
            if (bytesRead > 0)
            {
              fileMd5Digest.update(buffer, 0, bytesRead);
            }
          }
          input.close();
          byte[] fileMd5 = fileMd5Digest.digest();
          if (md5.length != fileMd5.length)
            Common.fatalErrorNoOwner("Server length of Md5 is different to Client length of Md5");
          // Returns at the first differing byte. needUpdate becomes false only if all 16 bytes
          // match.
          for (int i = 0; i < md5.length; i++)
          {
            if (md5[i] != fileMd5[i])
            {
              needUpdate = true;
              return;
            }            
          }
          needUpdate = false;
        }
      }
      else
      {
        // This covers a path that exists but is neither a regular file nor a directory.
        Common.log("File " + name + " is not a file and not a directory. Ignoring");
        needUpdate = false;
      }
    }
  }

  public boolean getNeedUpdate()
  {
    return needUpdate;
  }

  public String getName()
  {
    return name;
  }

  public int getSize()
  {
    return size;
  }
}
