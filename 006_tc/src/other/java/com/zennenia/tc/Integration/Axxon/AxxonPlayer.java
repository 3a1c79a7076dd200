/*
 * Plays an MJPEG stream from an HTTP video server, either live or from an archive at a chosen
 * moment, and paints each JPEG frame as it arrives. playLive and playArchive each start a new
 * thread, which builds a URL from the channel and its server and hands it to playCommon to parse
 * the multipart stream. Archive playback first fetches a uuid and converts the local start time to
 * UTC. It then starts a second thread that polls the server for the archive position while frames
 * are read. The two threads share m_isStopped, m_lCurrentDateMs and m_lCurrentDeltaDateMs;
 * setAxxonChannel must come before either play call, and setAxxonDate before playArchive.
 */
package com.zennenia.tc.Integration.Axxon;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.MjpegPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class AxxonPlayer extends MjpegPlayer
{
    /**
     * Offset of the default time zone, in ms, at the archive start moment; it is subtracted to
     * build the UTC request time and added back to the UTC timestamps the server reports.
     */
    int             m_iTimeZoneOffset;
    /**
     * Filled by retrieveUuid and sent as the id of the archive request; while it is empty, neither
     * archive playback nor time polling starts.
     */
    String          m_sUuid = "";
    /**
     * Fixed reference for the archive position; m_lCurrentDateMs moves with polling, but this
     * stays at the requested start so their difference is the distance played.
     */
    Date            m_xArchiveTimestampStart;

    /**
     * Stays true only while the measured delta is exactly zero, so the 60-second check in
     * playCommon runs on the first frame whose delta has become nonzero.
     */
    boolean         m_isFirstFrameTimeCheckNeeded = true;



    public void setAxxonChannel( VideoChannel xChannel )
    {
        m_xVideoChannel = xChannel;
    }



    /**
     * A null date throws here; the millisecond copy is the one that playback and polling
     * overwrite.
     */
    public void setAxxonDate( Date xDate )
    {
        m_lCurrentDateMs      = xDate.getTime();
        m_xArchiveTimestampStart = xDate;
    }
    
    
    
    /**
     * Returns at once, and each call starts another playback thread.
     */
    public void playLive()
    {
        Thread xThread = new Thread( new Runnable() 
                                     {
                                         public void run() 
                                         {
                                             playbackLive();
                                         }
                                     } );
        xThread.start();
    }
    
    
    
    public void playArchive()
    {
        Thread xThread = new Thread( new Runnable() 
                                     {
                                         public void run() 
                                         {
                                             playbackArchive();
                                         }
                                     } );
        xThread.start();
    }



    void playbackLive()
    {
        URL xUrl  = null;

        try
        {
            // http://<ip>:<port><server param1>/live/media/<channel param1>?format=mjpeg&w=640&h=480
            xUrl = new URL( "http://" + m_xVideoChannel.getServer().getIP() + ":" + m_xVideoChannel.getServer().getPort() + m_xVideoChannel.getServer().getParam1() + "/live/media/" + m_xVideoChannel.getParam1() + "?format=mjpeg" + "&w=640&h=480" );
        }
        catch( MalformedURLException xMUE )
        {
            Common.logException( xMUE );
        }
        catch( Exception xE )
        {
            Common.logException( xE );
        }

        // Any exception while building the URL, including a null channel or server, leaves it
        // null, and nothing is played.
        if( xUrl == null )  return;

        playCommon( xUrl );
    }
    
    
    
    void playbackArchive()
    {
        // -1 means no archive date has been set.
        if( m_lCurrentDateMs == -1 )  return;

        // Cleared first so that a failed lookup leaves it empty instead of reusing the previous
        // run's uuid.
        m_sUuid = "";
        retrieveUuid();
        // Taken at the chosen moment, so daylight saving in force on that day is applied. For
        // example, with a zone of UTC+3 the offset is 10800000, and a local 12:00 start is
        // requested as 09:00 UTC.
        m_iTimeZoneOffset = TimeZone.getDefault().getOffset( m_lCurrentDateMs );

        URL xUrl  = null;

        try
        {
            // http://<ip>:<port><server param1>/archive/media/<channel param1>/<yyyyMMdd>T<time, UTC>?format=mjpeg&w=640&h=480&speed=1&id=<uuid>
            Date xArchiveDateUtc = new Date( m_lCurrentDateMs - m_iTimeZoneOffset );
            // Removes the dashes and colons from the formatted date and time and joins them with
            // "T", matching the layout in the comment above.
            String sArchiveDateUtc = Common.formatDate(xArchiveDateUtc).replace( "-", "" ) + "T" + Common.formatTime(xArchiveDateUtc).replace( ":", "" );
            
            xUrl = new URL( "http://" + m_xVideoChannel.getServer().getIP() + ":" + m_xVideoChannel.getServer().getPort() + m_xVideoChannel.getServer().getParam1() + "/archive/media/" + m_xVideoChannel.getParam1() + "/" + sArchiveDateUtc + "?format=mjpeg&w=640&h=480&speed=1&id=" + m_sUuid );
        }
        catch( MalformedURLException xMUE )
        {
            Common.logException( xMUE );
        }
        catch( Exception xE )
        {
            Common.logException( xE );
        }

        if( xUrl == null )  return;

        // The polling thread is started before the blocking read loop so the position updates
        // while frames arrive.
        if( ! "".equals( m_sUuid ) )
        {
            startArchiveTimeControl();
            playCommon( xUrl );
            // Once the stream ends or stops, this ends the archiveTimeControl loop.
            m_isStopped = true;
        } // if
    }
    
    


    private void playCommon( URL xUrl )
    {
        // Cleared before reading so that the read loop and the polling loop both run.
        m_isStopped = false;
        
        try
        {
            HttpURLConnection xHttpUrlConn = (HttpURLConnection)xUrl.openConnection();
            xHttpUrlConn.setRequestMethod( "GET" );
            // Only connecting is time-limited here; reads on the stream block for as long as the
            // server keeps the connection open.
            xHttpUrlConn.setConnectTimeout( 20000 );
            
            int iResponseCode = xHttpUrlConn.getResponseCode();
            if( iResponseCode == 200 )
            {
                javax.imageio.stream.MemoryCacheImageInputStream xIIS = new MemoryCacheImageInputStream( xHttpUrlConn.getInputStream() );

                int  iFrameCounter = 0;
                boolean isFrameData = false;
                int  iContentLength;
                byte xJpgData[];
                String sLine;
    
                // The multipart body is read line by line. A Content-Type line marks whether the
                // current part is a JPEG, and a Content-Length line in such a part triggers
                // reading exactly that many frame bytes.
                while( (sLine=xIIS.readLine()) != null )
                {
                    if( sLine.indexOf("Content-Type: ") == 0 )
                    {
                        isFrameData = sLine.substring("Content-Type: ".length()).equals("image/jpeg");
                    }
                                
                    if( isFrameData  &&  sLine.indexOf("Content-Length: ") == 0 )
                    {
                        iContentLength = Integer.parseInt( sLine.substring("Content-Length: ".length()) );
                        // skip the remaining part headers up to the blank line
                        while( ! xIIS.readLine().equals("") ) { }

                        xJpgData = readFrameData( xIIS, iContentLength );

                        iFrameCounter++;
                        // Every tenth frame the stream discards the bytes it has cached behind the
                        // current position, so the in-memory cache does not grow with the whole
                        // stream.
                        if( iFrameCounter == 10 )
                        {
                            iFrameCounter = 0;
                            xIIS.flush();
                        }
                                    
                        ByteArrayInputStream input = new ByteArrayInputStream( xJpgData );
                        // ImageIO.read returns null when no reader recognises the bytes, so the
                        // painted image can be null.
                        m_xBI = ImageIO.read( input );
                        
                        paint( getGraphics() );

                        input.close();
                        
                        if( m_isFirstFrameTimeCheckNeeded )
                        {
                            // If the first nonzero delta is 90000 ms, the flag becomes false and
                            // the check below stops playback; at 30000 ms, playback continues and
                            // no further check is made.
                            m_isFirstFrameTimeCheckNeeded = Math.abs( m_lCurrentDeltaDateMs ) <= 0;

                            if( Math.abs( m_lCurrentDeltaDateMs ) > 60000 )  m_isStopped = true;
                        } // if
                    } // if
                                
                    // Checked after every line, so a stop requested by another thread takes effect
                    // on the next line read.
                    if( m_isStopped )  break;
                }
    
                xIIS.close();
                xHttpUrlConn.disconnect();
            } // if
            else
            {
                Common.log( "AxxonPlayer request " + xUrl.toString() + ": " + xHttpUrlConn.getResponseCode() );
            } // else
        }
        catch( java.net.SocketTimeoutException xSTE )
        {
            Common.logException( xSTE );
        }
        catch( java.io.IOException xIOE )
        {
            Common.logException( xIOE );
        }
        catch( Exception xE )
        {
            xE.printStackTrace();
        }
    }
    
    


    /**
     * Reads in chunks of at most 8192 bytes, because one read may return fewer than asked. For
     * example, 20000 bytes take reads of 8192, 8192 and 3616. An early end of stream returns the
     * bytes read so far; a length of zero returns an empty array.
     */
    private static byte[] readFrameData( MemoryCacheImageInputStream xIIS, int iLength ) throws IOException
    {
        // A negative length raises an IOException, which ends playback through playCommon's catch.
        if( iLength < 0 )  throw new IOException( "Invalid Content-Length: " + iLength );

        ByteArrayOutputStream xBuffer = new ByteArrayOutputStream();
        byte[] xChunk = new byte[8192];
        int iRemaining = iLength;
        while( iRemaining > 0 )
        {
            int iRead = xIIS.read( xChunk, 0, Math.min( iRemaining, xChunk.length ) );
            if( iRead < 0 )  break;
            xBuffer.write( xChunk, 0, iRead );
            iRemaining -= iRead;
        }
        return xBuffer.toByteArray();
    }
    
    


    /**
     * The first read call, of up to 100 characters, is taken as the uuid with no trimming; a
     * non-200 response or any exception leaves m_sUuid empty.
     */
    private void retrieveUuid()
    {
        URL xUrlForUuid  = null;

        try
        {
            xUrlForUuid = new URL( "http://" + m_xVideoChannel.getServer().getIP() + ":" + m_xVideoChannel.getServer().getPort() + m_xVideoChannel.getServer().getParam1() + "/uuid" );
        }
        catch( MalformedURLException xMURLE )
        {
            Common.logException( xMURLE );
        }

        if( xUrlForUuid == null )  return;

        try
        {
            HttpURLConnection xHttpUrlConn = (HttpURLConnection)xUrlForUuid.openConnection();
            xHttpUrlConn.setRequestMethod( "GET" );
            xHttpUrlConn.setConnectTimeout( 20000 );
            
            int iResponseCode = xHttpUrlConn.getResponseCode();
            if( iResponseCode == 200 )
            {
                InputStreamReader xISR = new InputStreamReader( xHttpUrlConn.getInputStream() );
                char[] xChars = new char[100];
                int iCharsRead = xISR.read( xChars );
                if( iCharsRead > 0 )
                {
                    m_sUuid = new String( xChars, 0, iCharsRead );
                }

                xISR.close();
                xHttpUrlConn.disconnect();
            } // if
            else
            {
                Common.log( "AxxonPlayer request " + xUrlForUuid.toString() + ": " + xHttpUrlConn.getResponseCode() );
            } // else
        }
        catch( java.net.SocketTimeoutException xSTE )
        {
            Common.logException( xSTE );
            xSTE.printStackTrace();
        }
        catch( java.io.IOException xIOE )
        {
            Common.logException( xIOE );
            xIOE.printStackTrace();
        }
        catch( Exception xE )
        {
            xE.printStackTrace();
        }
    }
    
    


    private void startArchiveTimeControl()
    {
        // Repeats the caller's uuid check, so a call with no uuid starts no thread.
        if( ! "".equals( m_sUuid ) )
        {
            Thread xThread = new Thread( new Runnable() 
                                         {
                                             public void run() 
                                             {
                                                  archiveTimeControl();
                                             }
                                         } );
            xThread.start();
        } // if
    }
    
    


    /**
     * Each pass makes a fresh GET to the rendered-info URL and reads characters until the text
     * holds braces and "timestamp". It then takes the 15 characters after the "timestamp" key,
     * converts them to a date, and stores the local position and its delta from the start. It runs
     * until playbackArchive sets m_isStopped.
     */
    private void archiveTimeControl()
    {
        URL xUrlForATC  = null;

        try
        {
            xUrlForATC = new URL( "http://" + m_xVideoChannel.getServer().getIP() + ":" + m_xVideoChannel.getServer().getPort() + m_xVideoChannel.getServer().getParam1() + "/archive/media/rendered-info/" + m_sUuid );
        }
        catch( MalformedURLException xMURLE )
        {
            Common.logException( xMURLE );
        }

        if( xUrlForATC == null )  return;

        while( ! m_isStopped )
        {
            try
            {
                HttpURLConnection xHttpUrlConn = (HttpURLConnection)xUrlForATC.openConnection();
                xHttpUrlConn.setRequestMethod( "GET" );
                xHttpUrlConn.setConnectTimeout( 20000 );
                
                int iResponseCode = xHttpUrlConn.getResponseCode();
                if( iResponseCode == 200 )
                {
                    InputStreamReader xISR = new InputStreamReader( xHttpUrlConn.getInputStream() );
                    char[] xChars = new char[100];
                    int  iCharsRead;
                    Date xTimestamp;
                    String sData = "";
                    String sTimestamp;
                    while( (iCharsRead=xISR.read(xChars)) > 0 )
                    {
                        sData += new String( xChars, 0, iCharsRead );

                        if( sData.contains("{") && sData.contains("}") && sData.contains("timestamp") )
                        {
                            // 15 characters is the length of a yyyyMMddTHHmmss stamp, the same
                            // layout sent in the archive URL.
                            sTimestamp = sData.substring( sData.indexOf("\"timestamp\": \"") + "\"timestamp\": \"".length(), sData.indexOf("\"timestamp\": \"") + "\"timestamp\": \"".length() + 15 );

                            xTimestamp = Common.strIsoToDate( sTimestamp );
                            if( xTimestamp != null )
                            {
                                // For example, with an offset of 3 hours, a reported 09:00:05 UTC
                                // becomes 12:00:05 local, and against a 12:00:00 start the delta
                                // is 5000 ms.
                                m_lCurrentDateMs = xTimestamp.getTime() + m_iTimeZoneOffset;
                                if( m_xArchiveTimestampStart != null )  m_lCurrentDeltaDateMs = m_lCurrentDateMs - m_xArchiveTimestampStart.getTime();
                            }

                            // The pause happens only after a timestamp is found; a failed or
                            // non-200 request loops again at once.
                            Thread.sleep( 100 );
                            break;
                        }
                    }

                    xISR.close();
                    xHttpUrlConn.disconnect();
                } // if
                else
                {
                    Common.log( "AxxonPlayer request " + xUrlForATC.toString() + ": " + xHttpUrlConn.getResponseCode() );
                } // else
            }
            catch( java.net.SocketTimeoutException xSTE )
            {
                Common.logException( xSTE );
            }
            catch( java.io.IOException xIOE )
            {
                Common.logException( xIOE );
            }
            catch( Exception xE )
            {
                xE.printStackTrace();
            } // catch
        } // while
    }
}
