/*
 * Plays an MJPEG stream from an HTTP video server's mobile endpoint, live or from an archive start
 * time, painting each JPEG part as it arrives. playLive and playArchive start a thread that builds
 * a URL carrying the login and an MD5 hash of the password, then call playCommon. In archive mode,
 * playCommon also reads each part's Timestamp header to keep m_lCurrentDateMs at the shown frame's
 * local time. A stop request set on m_isStopped is consumed when seen. debugTrace output is
 * produced only when the DebugMacroscopPlayer configuration flag is true.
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
    /**
     * Default time zone offset in ms at the archive start; it converts the start to UTC for the
     * request and frame timestamps back to local time.
     */
    int m_iTimeZoneOffset;



    /**
     * Must be set before playback, since every URL is built from this channel and its server.
     */
    public void setMacroscopChannel( VideoChannel xChannel )
    {
        debugTrace( "setMacroscopChannel() called with xChannel=[" + xChannel + "]" );
        m_xVideoChannel = xChannel;
    }



    /**
     * Sets the archive start; playCommon later overwrites this value with each frame's timestamp.
     */
    public void setMacroscopDate( Date xDate )
    {
        debugTrace( "setMacroscopDate() called with xDate=[" + Common.formatDatetime(xDate) + "]" );
        m_lCurrentDateMs = xDate.getTime();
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
            String sMD5Password = "";

            // An empty password is sent as an empty parameter. Otherwise it is sent as the
            // uppercase hex MD5 digest of the password's bytes in the platform default charset.
            if( ! m_xVideoChannel.getServer().getPasswd().equals("") )
            {
                MessageDigest md5;
                md5 = MessageDigest.getInstance( "MD5" );
                md5.update( m_xVideoChannel.getServer().getPasswd().getBytes() );

                sMD5Password = Common.bytesToHexString( md5.digest() ).toUpperCase();
            }
            
            xUrl = new URL( "http://" + m_xVideoChannel.getServer().getIP() + ":" + m_xVideoChannel.getServer().getPort() + "/mobile?login=" + m_xVideoChannel.getServer().getLogin() + "&password=" + sMD5Password + "&mode=realtime&channelid=" + m_xVideoChannel.getParam1() );
        }
        catch( NoSuchAlgorithmException xNSAE )
        {
            Common.logException( xNSAE );
        }
        catch( MalformedURLException xMUE )
        {
            Common.logException( xMUE );
        }
        catch( Exception xE )
        {
            Common.logException( xE );
        }

        // Any exception while building the URL leaves it null, and nothing is played.
        if( xUrl == null )  return;

        playCommon( xUrl, false );
    }
    
    
    
    void playbackArchive()
    {
        debugTrace( "playbackArchive() called" );
        // -1 means no archive date has been set.
        if( m_lCurrentDateMs == -1 )
        {
            debugTrace( "playbackArchive() - m_lCurrentDateMs=-1" );
            
            return;
        }

        // Taken at the chosen moment, so daylight saving on that day is applied to the UTC
        // conversion below.
        m_iTimeZoneOffset = TimeZone.getDefault().getOffset( m_lCurrentDateMs );

        URL xUrl  = null;

        try
        {
            String sMD5Password = "";

            if( ! m_xVideoChannel.getServer().getPasswd().equals("") )
            {
                MessageDigest md5;
                md5 = MessageDigest.getInstance( "MD5" );
                md5.update( m_xVideoChannel.getServer().getPasswd().getBytes() );

                sMD5Password = Common.bytesToHexString( md5.digest() ).toUpperCase();
            }
            
            // The start time is local time minus the offset, so it is sent in UTC. It is wrapped
            // in quotes, with spaces encoded as %20, because the URL constructor does not encode
            // them.
            xUrl = new URL( "http://" + m_xVideoChannel.getServer().getIP() + ":" + m_xVideoChannel.getServer().getPort() + "/mobile?login=" + m_xVideoChannel.getServer().getLogin() + "&password=" + sMD5Password + "&mode=archive&channelid=" + m_xVideoChannel.getParam1() + "&speed=1&startTime=\"" + Common.dateToStr(new Date(m_lCurrentDateMs - m_iTimeZoneOffset)).replace(" ", "%20") + "\"" );

            // The password value, up to the next ampersand, is masked before tracing; the other
            // trace calls mask the same way.
            debugTrace( "playbackArchive() - xUrl=" + xUrl.toString().replaceAll( "password=[^&]*", "password=***" ) );
        }
        catch( NoSuchAlgorithmException xNSAE )
        {
            Common.logException( xNSAE );
        }
        catch( MalformedURLException xMUE )
        {
            Common.logException( xMUE );
        }
        catch( Exception xE )
        {
            Common.logException( xE );
        }

        if( xUrl == null )
        {
            debugTrace( "playbackArchive() - xUrl=NULL" );
            
            return;
        }

        // The archive flag makes playCommon apply the Timestamp headers.
        playCommon( xUrl, true );
    }
    
    


    private void playCommon( URL xUrl, boolean isArchiveVideo )
    {
        debugTrace( "playCommon() called with xUrl=" + xUrl.toString().replaceAll( "password=[^&]*", "password=***" ) );
        debugTrace( isArchiveVideo ? "playCommon() - it is archive video" : "playCommon() - it is live video" );
        
        try
        {
            HttpURLConnection xHttpUrlConn = (HttpURLConnection)xUrl.openConnection();
            
            debugTrace( "playCommon() - xHttpUrlConnection=" + String.valueOf( xHttpUrlConn ).replaceAll( "password=[^&]*", "password=***" ) );
            
            xHttpUrlConn.setRequestMethod( "GET" );
            xHttpUrlConn.setConnectTimeout( 20000 );
            
            debugTrace( "playCommon() - method is set to GET and timeout is set to 20000" );
            
            int iResponseCode = xHttpUrlConn.getResponseCode();
            if( iResponseCode == 200 )
            {
                debugTrace( "playCommon() - response code = 200" );
                
                // Wrapping the connection stream in an image input stream gives byte-level
                // readLine and read calls on the multipart body.
                javax.imageio.stream.MemoryCacheImageInputStream xIIS = new MemoryCacheImageInputStream( xHttpUrlConn.getInputStream() );

                debugTrace( "playCommon() - xIIS=" + xIIS );

                int  iFrameCounter = 0;
                boolean isFrameData = false;
                int  iContentLength;
                byte xJpgData[];
                String sLine;
                Date xCurrentDate;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
                // A Content-Type line marks whether the current part is a JPEG. Within such a
                // part, Timestamp and Content-Length lines are acted on, and Content-Length
                // triggers reading exactly that many frame bytes.
                while( (sLine=xIIS.readLine()) != null )
                {
                    debugTrace( "playCommon() - got line = " + sLine );

                    if( sLine.indexOf("Content-Type: ") == 0 )
                    {
                        debugTrace( "playCommon() - line starts with \"Content-Type: \"" );
                        
                        isFrameData = sLine.substring("Content-Type: ".length()).equals("image/jpeg");
                    }
                                
                    if( isFrameData )
                    {
                        debugTrace( "playCommon() - it is frame data" );

                        // Only a Timestamp header that comes before Content-Length is seen; a
                        // header after it is consumed by the skip loop below. Adding the offset
                        // back turns the server time into local time.
                        if( isArchiveVideo  &&  sLine.indexOf("Timestamp: ") == 0 )
                        {
                            debugTrace( "playCommon() - line starts with \"Timestamp: \"" );

                            xCurrentDate = Common.strToDate( sLine.substring("Timestamp: ".length()) );
                            m_lCurrentDateMs = xCurrentDate.getTime() + m_iTimeZoneOffset;

                            debugTrace( "playCommon() - frame timestamp = [" + format.format(xCurrentDate) + "]" );
                        }
                                    
                        if( sLine.indexOf("Content-Length: ") == 0 )
                        {
                            debugTrace( "playCommon() - line starts with \"Content-Length: \"" );
                            
                            iContentLength = Integer.parseInt( sLine.substring("Content-Length: ".length()) );
                            
                            // skip the remaining part headers up to the blank line
                            while( ! xIIS.readLine().equals("") ) { }

                            xJpgData = readFrameData( xIIS, iContentLength );
                            
                            debugTrace( "playCommon() - got frame. iContentLength=" + iContentLength + ". now=[" + format.format(new Date()) + "]" );

                            iFrameCounter++;
                            // Every tenth frame the stream discards the bytes cached behind the
                            // current position, keeping the in-memory cache from growing with the
                            // stream.
                            if( iFrameCounter == 10 )
                            {
                                debugTrace( "playCommon() - going to flush xIIS" );
                                
                                iFrameCounter = 0;
                                xIIS.flush();
                            }
                            
                            ByteArrayInputStream input = new ByteArrayInputStream( xJpgData );
                            debugTrace( "playCommon() - input=" + input );
                            
                            // ImageIO.read returns null when no reader recognises the bytes, so
                            // the painted image can be null.
                            m_xBI = ImageIO.read( input );
                            paint( getGraphics() );

                            input.close();
                            
                            debugTrace( "playCommon() - input closed" );
                        } // if
                    } // if
                                
                    if( m_isStopped )
                    {
                        debugTrace( "playCommon() - stopped" );
                        
                        // Clearing the flag consumes the stop request, so a later playCommon call
                        // is not stopped at once.
                        m_isStopped = false;
                        
                        break;
                    } // if
                } // while
    
                xIIS.close();
                
                debugTrace( "playCommon() - xIIS closed" );

                xHttpUrlConn.disconnect();
            } // if
            else if( iResponseCode == 401 )
            {
                debugTrace( "playCommon() - response code = 401" );
            } // else if
            else
            {
                debugTrace( "playCommon() - unknown response code = " + iResponseCode );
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
        
        debugTrace( "playCommon() - going to return" );
    }
    
    

    /**
     * Reads in chunks of at most 8192 bytes, because one read may return fewer than asked. For
     * example, 20000 bytes take reads of 8192, 8192 and 3616. A negative length throws, an early
     * end of stream returns the bytes read so far, and zero returns an empty array.
     */
    private static byte[] readFrameData( MemoryCacheImageInputStream xIIS, int iLength ) throws IOException
    {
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
     * The configuration flag is read on every call, and when it is true each message goes both to
     * standard output and to the log.
     */
    private void debugTrace( String s )
    {
        if( ! Configuration.get().getValueBoolean("DebugMacroscopPlayer") )  return;

        System.out.println( s );
        Common.log( s );
    }
}
