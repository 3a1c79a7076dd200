/*
 * Plays a live MJPEG stream from a Devline server and paints each frame into the inherited image.
 * playLive starts a background thread that opens an HTTP GET with digest credentials on the
 * channel's server address plus its first parameter, then reads the multipart stream one part at a
 * time: headers up to a blank line after a Content-Length, then exactly that many body bytes,
 * which are decoded and drawn. The stream ends when input runs out, a part has no positive length,
 * or the shared isStopped flag is set, which the loop clears before closing. videoChannel, set
 * through setDevlineChannel, supplies the URL and credentials, so it must be set before playLive.
 */
package com.zennenia.tc.Integration.Devline;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.ByteBufferBackedInputStream;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import com.zennenia.tc.tools.MjpegPlayer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.swing.ImageIcon;

public class DevlinePlayer extends MjpegPlayer
{
  public void setDevlineChannel(VideoChannel xChannel)
  {
    videoChannel = xChannel;
  }

  @Override
  public void playArchive()
  {
  }

  @Override
  public void playLive()
  {
    playbackLiveStart();
  }

  private void playbackLiveStart()
  {
    // Playback runs on its own thread so playLive returns at once; no handle is kept, so stopping
    // works only through isStopped.
    Thread xThread = new Thread(new Runnable()
    {
      @Override
      public void run() {
        playbackLive();
      }
    });

    xThread.start();
  }

  private void playbackLive()
  {
    try
    {
      // The first parameter is appended right after the port, so it has to be a path beginning
      // with a slash.
      URL xUrl = new URL("http://" + videoChannel.getServer().getIP() + ":" +
        videoChannel.getServer().getPort() + videoChannel.getParam1());
      HttpURLConnectionEx xHttpUrlConn = new HttpURLConnectionEx(xUrl);
      xHttpUrlConn.setRequestMethod("GET");
      xHttpUrlConn.addRequestProperty("Accept", "multipart/x-mixed-replace");
      xHttpUrlConn.setConnectTimeout(20000);
      xHttpUrlConn.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.DIGEST);
      xHttpUrlConn.setCredentials(videoChannel.getServer().getLogin(),
        videoChannel.getServer().getPasswd(), videoChannel.getParam1());

      debugTrace("=== URL: " + xUrl + " ===");

      debugTrace("=== Response code: " + xHttpUrlConn.getResponseCode() + " ===");
      debugTrace("=== Response message: " + xHttpUrlConn.getResponseMessage() + " ===");

      if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        ByteBufferBackedInputStream xBBBIS = new ByteBufferBackedInputStream(
          xHttpUrlConn.getInputStream());

        while (true)
        {
          // -1 means no Content-Length has been seen yet in the current part's headers.
          int iContentLength = -1;
          String sLine;

          // read part headers until the blank line that follows Content-Length
          do
          {
            sLine = xBBBIS.readLine();
            if (sLine == null)
              return;

            debugTrace("=== Got line: " + sLine + " ===");

            // The do-while skips blank lines that come before a Content-Length, e.g. "--boundary",
            // "Content-Type: image/jpeg", "Content-Length: 1234", "" ends with 1234; a non-numeric
            // value throws and ends playback through the generic catch.
            if (sLine.contains("Content-Length: "))
              iContentLength = Integer.parseInt(sLine.substring(
                sLine.indexOf("Content-Length: ") + "Content-Length: ".length()));
          }
          while (sLine.length() > 0 || iContentLength < 0);

          debugTrace("=== Content-Length: " + iContentLength + " ===");

          // A zero or negative length ends playback instead of skipping the part.
          if (iContentLength <= 0)
            return;

          // the buffer grows with the data actually received rather than the announced length
          int iChunkSize = Math.min(iContentLength, 65536);
          ByteArrayOutputStream xJpgStream = new ByteArrayOutputStream(iChunkSize);
          byte[] xChunk = new byte[iChunkSize];

          int iReadBytes = 0;
          while (iReadBytes < iContentLength && !isStopped)
          {
            // Never reading past the announced length keeps the next part's headers in the stream;
            // for 70000 bytes the reads ask for 65536 and then 4464.
            int iRead = xBBBIS.read(xChunk, 0,
              Math.min(xChunk.length, iContentLength - iReadBytes));
            // End of stream leaves the frame short, so it is not drawn and the next header read
            // returns null.
            if (iRead < 0)
              break;
            xJpgStream.write(xChunk, 0, iRead);
            iReadBytes += iRead;
            debugTrace("=== " + iReadBytes + " bytes read ===");
          }

          // Only a complete frame is drawn; a read cut short by isStopped skips drawing and falls
          // through to the stop check.
          if (iReadBytes == iContentLength)
          {
            debugTrace("=== All bytes read. Going to draw. ===");

            byte[] xJpgData = xJpgStream.toByteArray();
            ImageIcon icon = new ImageIcon(xJpgData);
            // ImageIcon reports a non-positive size when the bytes do not decode as an image.
            if (icon.getIconWidth() > 0 && icon.getIconHeight()>0)
            {
              // The decoded icon is copied into a fresh RGB image that replaces bi before repaint
              // shows it.
              bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_INT_RGB);
              Graphics g = bi.getGraphics();
              icon.paintIcon(null, g, 0, 0);
              g.dispose();
              repaint();
            }
            else
            {
              debugTrace("=== Corrupted jpeg ===");
              continue;
            }
          }

          if (isStopped)
          {
            // Clearing the flag lets a later playLive start a new stream.
            isStopped = false;
            xBBBIS.close();
            return;
          }
        }
      }
      else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
      {
      }
    }
    catch (SocketTimeoutException xSTE)
    {
      Common.logException(xSTE);
    }
    catch (IOException xIOE)
    {
      Common.logException(xIOE);
    }
    catch (Exception xE)
    {
      xE.printStackTrace();
    }
  }

  private void debugTrace(String s)
  {
    // The configuration flag is read on every call, so tracing can be switched on while playing.
    if (!Configuration.get().getValueBoolean("DebugDevlinePlayer"))
      return;

    System.out.println(s);
  }
}
