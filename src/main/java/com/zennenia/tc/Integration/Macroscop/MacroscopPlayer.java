/*
 * Streams MJPEG video from a video server over HTTP into the inherited player, either live or from
 * the archive starting at a chosen date. The channel and date setters store values that the play
 * methods read later, so they must be called first. Each play method starts a new thread that
 * builds a request URL with the login and hashed password, then passes it to playCommon.
 * playCommon parses the multipart response line by line, cuts out each JPEG frame by its length
 * header, decodes it into the inherited image field and repaints. The inherited stop flag is
 * checked after each line read, and archive playback moves the inherited current date forward with
 * each frame timestamp.
 */
package com.zennenia.tc.Integration.Macroscop;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.MjpegPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class MacroscopPlayer extends MjpegPlayer
{
	// LOCAL_TIME = UTC_TIME + TIMEZONE_OFFSET
	int m_iTimeZoneOffset; // when archive video capture we have to convert archive time to UTC time

	public void setMacroscopChannel(VideoChannel xChannel)
	{
		debugTrace("setMacroscopChannel() called with xChannel=[" + xChannel + "]");
		
		// Only stored here; the server address, login, password and channel id are read from it
		// when a play method runs.
		videoChannel = xChannel;
	}

	public void setMacroscopDate(Date xDate)
	{
		debugTrace("setMacroscopDate() called with xDate=[" + Common.formatDatetime(xDate) + "]");
		
		// Held as epoch milliseconds in local time; playbackArchive refuses to start while this is
		// -1, and playCommon overwrites it as archive frames arrive.
		currentDateMs = xDate.getTime();
	}

	@Override
	public void playLive()
	{
		// Each call starts its own thread, so the blocking HTTP read loop never runs on the
		// caller's thread; calling twice runs two readers side by side.
		Thread xThread = new Thread (new Runnable (){ public void run() { playbackLive(); } });
	    xThread.start();
	}

	@Override
	public void playArchive()
	{
		Thread xThread = new Thread (new Runnable (){ public void run() { playbackArchive(); } });
	    xThread.start();
	}

	void playbackLive()
	{
		URL xUrl = null;

		try
		{
			String sMD5Password = "";
			
			// An empty password is sent as an empty parameter; otherwise the server gets the
			// upper-case hex MD5 of the password bytes in the platform default charset.
			if (!videoChannel.getServer().getPasswd().equals(""))
			{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				
				md5.update(videoChannel.getServer().getPasswd().getBytes());
				
				sMD5Password = Common.bytesToHexString(md5.digest()).toUpperCase();
			}

			xUrl = new URL("http://" + videoChannel.getServer().getIP() + ":" + videoChannel.getServer().getPort() + "/mobile?login=" + videoChannel.getServer().getLogin() +
			"&password=" + sMD5Password + "&mode=realtime&channelid=" + videoChannel.getParam1());
		}
		catch (NoSuchAlgorithmException xNSAE)
		{
			Common.logException(xNSAE);
		}
		catch (MalformedURLException xMUE)
		{
			Common.logException(xMUE);
		}
		catch (Exception xE)
		{
			Common.logException(xE);
		}

		// Any failure above leaves the URL null, and the method then ends without contacting the
		// server.
		if (xUrl == null) return;

		// here we get jpeg stream from video server and show it on the player
		playCommon(xUrl, false);
	}

	void playbackArchive()
	{
		debugTrace("playbackArchive() called");
		
		if (currentDateMs == -1)
		{
			debugTrace("playbackArchive() - currentDateMs=-1");
			
			return;
		}

		// getOffset includes daylight saving at that instant, so the offset fits the requested
		// date rather than the current one.
		m_iTimeZoneOffset = TimeZone.getDefault().getOffset(currentDateMs);
		
		URL xUrl = null;

		try
		{
			String sMD5Password = "";
			
			if (!videoChannel.getServer().getPasswd().equals(""))
			{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				
				md5.update(videoChannel.getServer().getPasswd().getBytes());
				
				sMD5Password = Common.bytesToHexString(md5.digest()).toUpperCase();
			}
			
			// The local date is shifted back to UTC, formatted and quoted, and its spaces are
			// encoded as %20 so the startTime value stays one query token.
			xUrl = new URL("http://" + videoChannel.getServer().getIP() + ":" + videoChannel.getServer().getPort() + "/mobile?login=" + videoChannel.getServer().getLogin() +
					"&password=" + sMD5Password + "&mode=archive&channelid=" + videoChannel.getParam1() + "&speed=1&startTime=\"" + Common.dateToStr(new Date(currentDateMs - m_iTimeZoneOffset)).replace(" ", "%20") + "\"");
			
			debugTrace("playbackArchive() - xUrl=" + xUrl.toString());
		}
		catch (NoSuchAlgorithmException xNSAE)
		{
			Common.logException(xNSAE);
		}
		catch (MalformedURLException xMUE)
		{
			Common.logException(xMUE);
		}
		catch (Exception xE)
		{
			Common.logException(xE);
		}

		if (xUrl == null) 
		{
			debugTrace("playbackArchive() - xUrl=NULL");
			
			return;
		}

		// here we get jpeg stream from video server and show it on the player
		playCommon(xUrl, true);
	}

	private void playCommon(URL xUrl, boolean isArchiveVideo)
	{
		debugTrace("playCommon() called with xUrl=" + xUrl.toString() + " and isArchiveVideo=" + isArchiveVideo);
		
		try
		{
			HttpURLConnection xHttpUrlConn = (HttpURLConnection)xUrl.openConnection();

			debugTrace("playCommon() - xHttpUrlConnection=" + xHttpUrlConn);
			
		    xHttpUrlConn.setRequestMethod("GET");    	    	    	    
		    // Only the connection phase is limited to 20 seconds; getResponseCode below sends the
		    // request and blocks until the response headers arrive.
		    xHttpUrlConn.setConnectTimeout(20000);
		    
		    debugTrace("playCommon() - method is set to GET and timeout is set to 20000");

		    final int iResponseCode = xHttpUrlConn.getResponseCode();
		    
		    if (iResponseCode == HttpURLConnection.HTTP_OK)
		    {
		    	debugTrace("playCommon() - response code = 200");

		    	// MemoryCacheImageInputStream keeps every byte read in memory until flush is
		    	// called, which is why frames are counted below.
		    	final MemoryCacheImageInputStream xIIS = new MemoryCacheImageInputStream(xHttpUrlConn.getInputStream());
		    	
		    	debugTrace("playCommon() - xIIS=" + xIIS);
		    	
				int iFrameCounter = 0;
		    	String sLine;
		    	boolean isFrameData = false;
		    	
		    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		    	
		        while ((sLine = xIIS.readLine()) != null)
		        {
		        	debugTrace("playCommon() - got line = " + sLine);
		        	
		        	if (sLine.indexOf("Content-Type: ") == 0)
		        	{
		        		debugTrace("playCommon() - line starts with \"Content-Type: \"");
		        		
		        		// Each part header sets the mode for the lines after it, so a non-JPEG
		        		// part switches frame handling off until the next Content-Type line.
		        		isFrameData = sLine.substring("Content-Type: ".length()).equals("image/jpeg");
		        	}

		        	if (isFrameData)      // current part is a jpeg frame
		        	{
		        		debugTrace("playCommon() - it is frame data");
		        		
		        		if (isArchiveVideo)
			        	{
		        			debugTrace("playCommon() - it is archive video");
			        		if (sLine.indexOf("Timestamp: ") == 0)
				        	{
		        				debugTrace("playCommon() - line starts with \"Timestamp: \"");
				        		
				        		final Date xCurrentDate = Common.strToDate(sLine.substring("Timestamp: ".length())); 
				        		// Timestamps arrive in UTC; adding the offset stores local time,
				        		// so a later playbackArchive restarts from the last shown frame.
				        		currentDateMs = xCurrentDate.getTime() + m_iTimeZoneOffset;  // UTC_TIME+TIMEZONEOFF = LOCAL_TIME              		                			
				        		
				        		debugTrace("playCommon() - frame timestamp = [" + format.format(xCurrentDate) + "]");
				        	}
			        	}

		        		if (sLine.indexOf("Content-Length: ") == 0)       // obtain size of jpeg picture
		                {
		        			debugTrace("playCommon() - line starts with \"Content-Length: \"");
		        			
		                    int iContentLength = Integer.parseInt(sLine.substring("Content-Length: ".length()));

		                    // Skips the blank line that ends the part headers, so the next read
		                    // starts at the first JPEG byte.
		                    xIIS.readLine();                   

		                    byte[]  xJpgData = readFrameData(xIIS, iContentLength);               // obtain jpeg picture byte array
		                    
		                    debugTrace("playCommon() - got frame. iContentLength=" + iContentLength + ". now=[" + format.format(new Date()) + "]");
		                    
		                    iFrameCounter++;
		                    
		                    // Flushing discards the cached bytes before the current position, so
		                    // memory stays bounded over a long stream; with a count of 10 it runs
		                    // after frames 10, 20, 30 and so on.
		                    if (iFrameCounter == 10)	// flush the cached stream data every 10 frames
		                    {
		                    	debugTrace("playCommon() - going to flush xIIS");
		                    	
		                    	iFrameCounter = 0;
			        			xIIS.flush();
		                    }

		                    ByteArrayInputStream input = new ByteArrayInputStream(xJpgData);
		                    
		                    debugTrace("playCommon() - input=" + input);

		                    // ImageIO.read returns null if the bytes are not a readable image, and
		                    // that null is still stored and painted.
		                    bi = ImageIO.read(input);
		                    
		                    paint(getGraphics());
		                    
		                    input.close();
		                    
		                    debugTrace("playCommon() - input closed");
		                }
		            }
		    		    		    		    		    
		    		// The stop flag is seen only after a line is read, so a stop takes effect once
		    		// more data arrives; resetting it lets the next play call run.
		    		if (isStopped) 
		    		{
		    			debugTrace("playCommon() - stopped");

		    			isStopped = false;
		    			
		    			break;
		    		}
		        }

		        xIIS.close();
		        
		        debugTrace("playCommon() - xIIS closed");
		    }
		    else if (iResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
		    {
		    	debugTrace("playCommon() - response code = 401");
		    }
		    else
		    {
		    	debugTrace("playCommon() - unknown response code = " + iResponseCode);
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
		
		debugTrace("playCommon() - going to return");
	}
	
	/**
	 * Reads iLength bytes in chunks of at most 8192, so 20000 bytes arrive as 8192, 8192 and 3616;
	 * if the stream ends first, the shorter array read so far is returned.
	 */
	private static byte[] readFrameData(MemoryCacheImageInputStream xIIS, int iLength) throws IOException
	{
		if (iLength < 0) throw new IOException("Invalid Content-Length: " + iLength);

		ByteArrayOutputStream xOut = new ByteArrayOutputStream();
		byte[] xBuf = new byte[8192];
		int iRemaining = iLength;

		while (iRemaining > 0)
		{
			int iRead = xIIS.read(xBuf, 0, Math.min(xBuf.length, iRemaining));
			if (iRead == -1) break;
			xOut.write(xBuf, 0, iRead);
			iRemaining -= iRead;
		}

		return xOut.toByteArray();
	}

	private void debugTrace(String s)
	{
		// The configuration flag is looked up on every call, and when it is false nothing is
		// printed.
		if (!Configuration.get().getValueBoolean("DebugMacroscopPlayer")) return;
		
		System.out.println(s);
	}	
}
